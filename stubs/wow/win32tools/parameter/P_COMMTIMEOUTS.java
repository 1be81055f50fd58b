// Stand-in for the Windows API binding, which this machine lacks: a plain value holder.
package wow.win32tools.parameter;

/** The fields of a Win32 COMMTIMEOUTS, in milliseconds. */
public class P_COMMTIMEOUTS {

    public int ReadIntervalTimeout;
    public int ReadTotalTimeoutMultiplier;
    public int ReadTotalTimeoutConstant;
    public int WriteTotalTimeoutMultiplier;
    public int WriteTotalTimeoutConstant;

    public static P_COMMTIMEOUTS create() {
        return new P_COMMTIMEOUTS();
    }

    public void set_ReadIntervalTimeout(int value) { ReadIntervalTimeout = value; }

    public void set_ReadTotalTimeoutMultiplier(int value) { ReadTotalTimeoutMultiplier = value; }

    public void set_ReadTotalTimeoutConstant(int value) { ReadTotalTimeoutConstant = value; }

    public void set_WriteTotalTimeoutMultiplier(int value) { WriteTotalTimeoutMultiplier = value; }

    public void set_WriteTotalTimeoutConstant(int value) { WriteTotalTimeoutConstant = value; }
}
