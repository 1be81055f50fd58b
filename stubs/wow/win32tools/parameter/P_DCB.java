// Stand-in for the Windows API binding, which this machine lacks: a plain value holder.
package wow.win32tools.parameter;

/** The fields of a Win32 DCB that the serial driver sets. */
public class P_DCB {

    public int BaudRate;
    public int ByteSize;
    public int StopBits;
    public int Parity;
    public boolean fParity;
    public boolean fOutX;
    public boolean fInX;
    public boolean fOutxDsrFlow;
    public boolean fOutxCtsFlow;
    public int fDtrControl;
    public int fRtsControl;

    public static P_DCB create() {
        return new P_DCB();
    }

    public void set_BaudRate(int value) { BaudRate = value; }

    public void set_ByteSize(int value) { ByteSize = value; }

    public void set_StopBits(int value) { StopBits = value; }

    public void set_Parity(int value) { Parity = value; }

    public void set_fParity(boolean value) { fParity = value; }

    public void set_fOutX(boolean value) { fOutX = value; }

    public void set_fInX(boolean value) { fInX = value; }

    public void set_fOutxDsrFlow(boolean value) { fOutxDsrFlow = value; }

    public void set_fOutxCtsFlow(boolean value) { fOutxCtsFlow = value; }

    public void set_fDtrControl(int value) { fDtrControl = value; }

    public void set_fRtsControl(int value) { fRtsControl = value; }
}
