// Stand-in for the Windows API binding, which this machine lacks: a plain value holder.
package wow.win32tools.parameter;

public class LONG {

    private boolean ok;
    private int lastError;

    public LONG(boolean ok, int lastError) {
        this.ok = ok;
        this.lastError = lastError;
    }

    public boolean asBoolean() {
        return ok;
    }

    public int getLastError() {
        return lastError;
    }
}
