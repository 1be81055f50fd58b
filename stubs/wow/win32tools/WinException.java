// Stand-in for the Windows API binding, which this machine lacks: a failed Win32 call.
package wow.win32tools;

public class WinException extends Exception {

    public WinException(int lastError) {
        super("Win32 error " + lastError);
    }
}
