// Stand-in for the Windows API binding, which this machine lacks: a plain value holder.
package wow.win32tools.parameter;

public class P_DWORD {

    private int value;

    private P_DWORD(int value) {
        this.value = value;
    }

    public static P_DWORD create(int value) {
        return new P_DWORD(value);
    }

    public int getElement(int index) {
        return value;
    }

    public void setElement(int index, int value) {
        this.value = value;
    }
}
