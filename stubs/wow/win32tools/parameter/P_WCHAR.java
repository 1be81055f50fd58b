// Stand-in for the Windows API binding, which this machine lacks: a plain value holder.
package wow.win32tools.parameter;

public class P_WCHAR {

    private String value;

    private P_WCHAR(String value) {
        this.value = value;
    }

    public static P_WCHAR create(String value) {
        return new P_WCHAR(value);
    }

    public String getValue() {
        return value;
    }
}
