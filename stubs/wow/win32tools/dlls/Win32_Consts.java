// Stand-in for the Windows API binding, which this machine lacks: the Win32 values of the constants used.
package wow.win32tools.dlls;

public interface Win32_Consts {

    int GENERIC_READ = 0x80000000;
    int GENERIC_WRITE = 0x40000000;
    int OPEN_EXISTING = 3;
    int MAXDWORD = 0xFFFFFFFF;

    int NOPARITY = 0;
    int ODDPARITY = 1;
    int EVENPARITY = 2;

    int ONESTOPBIT = 0;
    int ONE5STOPBITS = 1;
    int TWOSTOPBITS = 2;

    int DTR_CONTROL_ENABLE = 1;
    int DTR_CONTROL_HANDSHAKE = 2;
    int RTS_CONTROL_ENABLE = 1;
    int RTS_CONTROL_HANDSHAKE = 2;
}
