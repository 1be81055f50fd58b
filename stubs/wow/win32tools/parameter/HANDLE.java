// Stand-in for the Windows API binding, which this machine lacks: a plain value holder.
package wow.win32tools.parameter;

public class HANDLE {

    private int value;
    private int lastError;
    /** The object the handle stands for, such as an open serial port. */
    private Object target;

    public HANDLE(int value, int lastError, Object target) {
        this.value = value;
        this.lastError = lastError;
        this.target = target;
    }

    public int getValue() {
        return value;
    }

    public int getLastError() {
        return lastError;
    }

    public Object getTarget() {
        return target;
    }
}
