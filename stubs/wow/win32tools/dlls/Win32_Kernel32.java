// Stand-in for the Windows API binding, which this machine lacks: the kernel32 serial calls,
// handed on to jSerialComm.
package wow.win32tools.dlls;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import wow.win32tools.WinException;
import wow.win32tools.parameter.DWORD;
import wow.win32tools.parameter.HANDLE;
import wow.win32tools.parameter.LONG;
import wow.win32tools.parameter.POINTER;
import wow.win32tools.parameter.P_Byte;
import wow.win32tools.parameter.P_COMMTIMEOUTS;
import wow.win32tools.parameter.P_DCB;
import wow.win32tools.parameter.P_DWORD;
import wow.win32tools.parameter.P_WCHAR;

public class Win32_Kernel32 implements Win32_Consts {

    private static final int ERROR_FILE_NOT_FOUND = 2;
    private static final int ERROR_GEN_FAILURE = 31;

    private static int nextHandle = 1;

    /** Opens the device named after the \\.\ prefix; a failure gives a HANDLE of -1. */
    public HANDLE createFile(P_WCHAR fileName, DWORD desiredAccess, DWORD shareMode, POINTER securityAttributes,
            DWORD creationDisposition, DWORD flags, HANDLE templateFile) throws WinException {
        // The access, share mode, creation disposition, flags and template handle are all ignored,
        // so the port is opened for reading and writing whatever they ask, whereas Win32
        // CreateFile honours each of them.
        String name = fileName.getValue();
        if (name.startsWith("\\\\.\\")) {
            name = name.substring(4);
        }
        SerialPort port;
        try {
            port = SerialPort.getCommPort(name);
        } catch (SerialPortInvalidPortException ex) {
            return new HANDLE(-1, ERROR_FILE_NOT_FOUND, null);
        }
        if (!port.openPort()) {
            int error = port.getLastErrorCode();
            return new HANDLE(-1, error != 0 ? error : ERROR_FILE_NOT_FOUND, null);
        }
        return new HANDLE(nextHandle++, 0, port);
    }

    public LONG getCommState(HANDLE handle, P_DCB dcb) throws WinException {
        SerialPort port = (SerialPort) handle.getTarget();
        dcb.set_BaudRate(port.getBaudRate());
        dcb.set_ByteSize(port.getNumDataBits());
        dcb.set_StopBits(port.getNumStopBits() == SerialPort.TWO_STOP_BITS ? TWOSTOPBITS
                : port.getNumStopBits() == SerialPort.ONE_POINT_FIVE_STOP_BITS ? ONE5STOPBITS : ONESTOPBIT);
        dcb.set_Parity(port.getParity());
        dcb.set_fParity(port.getParity() != SerialPort.NO_PARITY);
        int flow = port.getFlowControlSettings();
        dcb.set_fOutxCtsFlow((flow & SerialPort.FLOW_CONTROL_CTS_ENABLED) != 0);
        dcb.set_fOutxDsrFlow((flow & SerialPort.FLOW_CONTROL_DSR_ENABLED) != 0);
        dcb.set_fOutX((flow & SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED) != 0);
        dcb.set_fInX((flow & SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED) != 0);
        dcb.set_fDtrControl((flow & SerialPort.FLOW_CONTROL_DTR_ENABLED) != 0 ? DTR_CONTROL_HANDSHAKE : DTR_CONTROL_ENABLE);
        dcb.set_fRtsControl((flow & SerialPort.FLOW_CONTROL_RTS_ENABLED) != 0 ? RTS_CONTROL_HANDSHAKE : RTS_CONTROL_ENABLE);
        return new LONG(true, 0);
    }

    /** Applies baud rate, byte size, stop bits, parity and flow control from the DCB. */
    public LONG setCommState(HANDLE handle, P_DCB dcb) throws WinException {
        SerialPort port = (SerialPort) handle.getTarget();
        int stopBits = dcb.StopBits == TWOSTOPBITS ? SerialPort.TWO_STOP_BITS
                : dcb.StopBits == ONE5STOPBITS ? SerialPort.ONE_POINT_FIVE_STOP_BITS : SerialPort.ONE_STOP_BIT;
        // Win32 and jSerialComm number none, odd and even parity alike.
        int parity = dcb.fParity ? dcb.Parity : SerialPort.NO_PARITY;
        if (!port.setComPortParameters(dcb.BaudRate, dcb.ByteSize, stopBits, parity)) {
            return new LONG(false, ERROR_GEN_FAILURE);
        }
        int flow = SerialPort.FLOW_CONTROL_DISABLED;
        if (dcb.fOutxCtsFlow) { flow |= SerialPort.FLOW_CONTROL_CTS_ENABLED; }
        if (dcb.fOutxDsrFlow) { flow |= SerialPort.FLOW_CONTROL_DSR_ENABLED; }
        if (dcb.fRtsControl == RTS_CONTROL_HANDSHAKE) { flow |= SerialPort.FLOW_CONTROL_RTS_ENABLED; }
        if (dcb.fDtrControl == DTR_CONTROL_HANDSHAKE) { flow |= SerialPort.FLOW_CONTROL_DTR_ENABLED; }
        if (dcb.fOutX) { flow |= SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED; }
        if (dcb.fInX) { flow |= SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED; }
        // A pty has no modem lines, so switching flow control off may report false there.
        if (!port.setFlowControl(flow) && flow != SerialPort.FLOW_CONTROL_DISABLED) {
            return new LONG(false, ERROR_GEN_FAILURE);
        }
        return new LONG(true, 0);
    }

    /** A read returns as soon as a byte is there, or with zero bytes after the constant read timeout. */
    public LONG setCommTimeouts(HANDLE handle, P_COMMTIMEOUTS timeouts) throws WinException {
        SerialPort port = (SerialPort) handle.getTarget();
        // Only the constant read timeout is used here. ReadIntervalTimeout and both multipliers
        // are ignored, unlike Win32, where the total read timeout is the multiplier times the byte
        // count plus the constant. A constant of zero gives a non-blocking read that returns at
        // once, whereas in Win32 a read with every timeout at zero waits until all requested bytes
        // arrive.
        int readMode = timeouts.ReadTotalTimeoutConstant == 0 ? SerialPort.TIMEOUT_NONBLOCKING : SerialPort.TIMEOUT_READ_SEMI_BLOCKING;
        port.setComPortTimeouts(readMode | SerialPort.TIMEOUT_WRITE_BLOCKING,
                timeouts.ReadTotalTimeoutConstant, timeouts.WriteTotalTimeoutConstant);
        return new LONG(true, 0);
    }

    public LONG readFile(HANDLE handle, POINTER buffer, DWORD count, P_DWORD read, POINTER overlapped) throws WinException {
        SerialPort port = (SerialPort) handle.getTarget();
        int n = port.readBytes(buffer.getTarget().getData(), count.getValue());
        if (n < 0) {
            return new LONG(false, port.getLastErrorCode());
        }
        read.setElement(0, n);
        return new LONG(true, 0);
    }

    public LONG writeFile(HANDLE handle, POINTER buffer, DWORD count, P_DWORD written, POINTER overlapped) throws WinException {
        SerialPort port = (SerialPort) handle.getTarget();
        int n = port.writeBytes(buffer.getTarget().getData(), count.getValue());
        if (n < 0) {
            return new LONG(false, port.getLastErrorCode());
        }
        written.setElement(0, n);
        return new LONG(true, 0);
    }

    public LONG closeHandle(HANDLE handle) throws WinException {
        SerialPort port = (SerialPort) handle.getTarget();
        return new LONG(port.closePort(), port.getLastErrorCode());
    }
}
