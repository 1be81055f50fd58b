// Stand-in for the Windows API binding, which this machine lacks: a plain value holder.
package wow.win32tools.parameter;

public class DWORD {

    private int value;

    private DWORD(int value) {
        this.value = value;
    }

    public static DWORD create(int value) {
        return new DWORD(value);
    }

    public static DWORD get0() {
        return new DWORD(0);
    }

    public static DWORD get1() {
        return new DWORD(1);
    }

    public int getValue() {
        return value;
    }
}
