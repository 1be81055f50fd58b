package wow.win32tools.classes;

import wow.basic.communication.SerialCommunicationDriver;
import wow.basic.communication.SerialCommunicationException;
import wow.basic.communication.SerialPortInfo;
import wow.win32tools.WinException;
import wow.win32tools.dlls.Win32_Consts;
import wow.win32tools.dlls.Win32_Kernel32;
import wow.win32tools.parameter.DWORD;
import wow.win32tools.parameter.HANDLE;
import wow.win32tools.parameter.LONG;
import wow.win32tools.parameter.POINTER;
import wow.win32tools.parameter.P_Byte;
import wow.win32tools.parameter.P_COMMTIMEOUTS;
import wow.win32tools.parameter.P_DCB;
import wow.win32tools.parameter.P_DWORD;
import wow.win32tools.parameter.P_WCHAR;

/**
 * class <code>Win32SerialPort</code>
 *
 * contains methods to access serial communication ports by using the win32
 * api.
 */
public abstract class Win32SerialPort implements SerialCommunicationDriver, Win32_Consts {

    // *********************************************************************************
    // FIELDS (Attributes)
    // *********************************************************************************

        /**
         * port settings and native buffers, kept as attributes so they can be
         * reused between calls.
         */
        private int dataBits = 8;
        /**
         * These defaults change only through setComPortParams; parity has no private copy and is
         * read from the protected field.
         */
        private int stopBits = 2;
        private int flowControl = 0;
        /**
         * Null means closed. Every failure path in openComPort clears it again, as closeComPort
         * does.
         */
        private HANDLE portHandle = null;
        /**
         * One byte of lookahead taken by available(timeout), always in 0..255. It is valid only
         * while inputBufferUsed is true.
         */
        private int inputBuffer = 0;
        private boolean inputBufferUsed = false;
        private Win32_Kernel32 kernel32 = new Win32_Kernel32();
        /**
         * Created once and refilled by every setTimeout call, so each read or write rewrites all
         * port timeouts.
         */
        private P_COMMTIMEOUTS globalBufferTimeout = null;

    /**
     * Assigned at the start of openComPort before any check, so they keep the last requested
     * values even when opening fails.
     */
    protected SerialPortInfo port;
    protected int parity;
    protected int data_bits;
    protected int stop_bits;
    protected int flow_control;
    protected int timeout;

    // *********************************************************************************
    // METHODS
    // *********************************************************************************

        /**
         * sets the communications parameters.
         * Must only be called if the port is closed.
         *
         * @param baud_rate The communications speed of the port.
         * @param parity Parity type, 1 to 3.
         * @param data_bits Count of data bits, 1 to 8.
         * @param stop_bits Count of stop bits. Must be 1 or 2.
         * @param flow_control The type of flow control: 0 off, 1 RTS/CTS, 2 XON/XOFF
         * @throws SerialCommunicationException
         */
        public void setComPortParams(int baud_rate, int parity, int data_bits, int stop_bits, int flow_control) throws SerialCommunicationException {

            // Settings may only change while no handle is held; this uses the same id 80007 as
            // "port is not open".
            if(portHandle!=null) {
                throw new SerialCommunicationException(80007, "port is open!");
            }

            // check parameters:
            if(baud_rate<0) {
                // Zero passes; only negative rates are rejected. The rate is not stored;
                // openComPort reads it from port again.
                throw new SerialCommunicationException(80008,
                        "invalid baud rate!");
            }
            if((parity<1) || (parity>3)) {
                throw new SerialCommunicationException(80008,
                        "invalid parity!");
            }
            if((data_bits<1) || (data_bits>8)) {
                throw new SerialCommunicationException(80008,
                        "invalid data bits count!");
            }
            if((stop_bits<1) || (stop_bits>2)) {
                throw new SerialCommunicationException(80008,
                        "invalid stop bits count!");
            }
            if((flow_control<0) || (flow_control>2)) {
                throw new SerialCommunicationException(80008,
                        "invalid flow control type!");
            }
            // Parity is checked but not stored here; openComPort takes it from this.parity.
            this.dataBits = data_bits;
            this.stopBits = stop_bits;
            this.flowControl = flow_control;
        }

        public void openComPort(SerialPortInfo port, int parity, int data_bits, int stop_bits, int flow_control, int timeout) throws SerialCommunicationException {
            // Must come first because the DCB setup below reads this.parity.
            this.port = port;
            this.parity = parity;
            this.data_bits = data_bits;
            this.stop_bits = stop_bits;
            this.flow_control = flow_control;
            this.timeout = timeout;
            // Throws 80007 when a handle is already held, before the 80001 check below is reached.
            setComPortParams(port.getBaudRate(), parity, data_bits, stop_bits, flow_control);
            if(portHandle!=null) {
                throw new SerialCommunicationException(80001, "port is already open!");
            }
            try {
                // The \\.\ device namespace prefix lets CreateFile open ports named above COM9 as
                // well as the low ones.
                P_WCHAR portName = P_WCHAR.create("\\\\.\\"+port.getPortData()[0]);
                DWORD desired = DWORD.create(GENERIC_READ | GENERIC_WRITE);
                DWORD exist = DWORD.create(OPEN_EXISTING);
                // Share mode 0 asks for exclusive access, and OPEN_EXISTING is required for
                // communication devices.
                portHandle = kernel32.createFile(
                        portName,
                        desired,
                        DWORD.get0(),
                        null,
                        exist,
                        DWORD.get0(),
                        null
                );
                // -1 is INVALID_HANDLE_VALUE; the error code is read before the handle is cleared.
                if(portHandle.getValue() == -1) {
                    int lastError = portHandle.getLastError();
                    portHandle = null;
                    throw new SerialCommunicationException(80001,
                        "CreateFile failed with error "+lastError);
                }

                // The timeout values are set before calling setCommState.
                setTimeout(2000);

                ///////////////////////////////////////////
                // Now connect to the serial port:
                ///////////////////////////////////////////

                // Section for Win32-Non-Overlapped-IO:
                // Now read the current values for the defined serial port
                // in a DCB-Struct
                P_DCB bufferDCB = P_DCB.create();
                // Starting from the port's current state keeps every DCB field this code does not
                // set.
                LONG retCode = kernel32.getCommState(portHandle, bufferDCB);
                if(!retCode.asBoolean()) {
                    kernel32.closeHandle(portHandle);
                    portHandle = null;
                    throw new SerialCommunicationException(80001,
                        "GetCommState failed with error "+retCode.getLastError());
                }

                // Modify the BaudRate and other parameters of the DCB structure:
                bufferDCB.set_BaudRate(port.getBaudRate());
                bufferDCB.set_ByteSize(this.dataBits);
                bufferDCB.set_StopBits(createStopBitsParameter(this.stopBits));
                bufferDCB.set_Parity(createParityParameter(this.parity));

                // parity type 1 means no parity
                if (this.parity != 1)
                {
                    bufferDCB.set_fParity(true);
                }
                else
                {
                    bufferDCB.set_fParity(false);
                }

                // Modify the protocol specific parameters of the DCB structure:
                // supported flow control: none, XON/XOFF and RTS/CTS
                switch(flowControl) {
                    // Besides CTS, this also enables DSR output flow and DTR handshaking, so the
                    // device must drive DSR too.
                    case 1: // RTS/CTS
                        bufferDCB.set_fOutX(false);
                        bufferDCB.set_fInX(false);
                        bufferDCB.set_fOutxDsrFlow(true);
                        bufferDCB.set_fOutxCtsFlow(true);
                        bufferDCB.set_fDtrControl(DTR_CONTROL_HANDSHAKE);
                        bufferDCB.set_fRtsControl(RTS_CONTROL_HANDSHAKE);
                        break;
                    case 2: // XON/XOFF
                        bufferDCB.set_fOutX(true);
                        bufferDCB.set_fInX(true);
                        bufferDCB.set_fOutxDsrFlow(false);
                        bufferDCB.set_fOutxCtsFlow(false);
                        bufferDCB.set_fDtrControl(DTR_CONTROL_ENABLE);
                        bufferDCB.set_fRtsControl(RTS_CONTROL_ENABLE);
                        break;
                    // Any other value, in practice 0, turns off all handshaking while keeping DTR
                    // and RTS raised.
                    default:
                        bufferDCB.set_fOutX(false);
                        bufferDCB.set_fInX(false);
                        bufferDCB.set_fOutxDsrFlow(false);
                        bufferDCB.set_fOutxCtsFlow(false);
                        bufferDCB.set_fDtrControl(DTR_CONTROL_ENABLE);
                        bufferDCB.set_fRtsControl(RTS_CONTROL_ENABLE);
                        break;
                }
                // Write changes back to DCB structure of the port:
                retCode = kernel32.setCommState(portHandle, bufferDCB);
                // Each failure closes the handle and clears portHandle so the port counts as
                // closed and can be opened again.
                if(!retCode.asBoolean()) {
                    kernel32.closeHandle(portHandle);
                    portHandle = null;
                    throw new SerialCommunicationException(80001,
                        "SetCommState failed with error "+retCode.getLastError());
                }
            }
            catch(WinException wex) {
                // If any WinException comes up, we close the portHandle and
                // write out information:
                try {
                    // portHandle may be null here if CreateFile itself threw; errors from closing
                    // are ignored so the WinException is reported.
                    kernel32.closeHandle(portHandle);
                }
                catch(Exception ex) {}
                portHandle = null;
                throw new SerialCommunicationException(80001,
                    "WinException: "+wex.getLocalizedMessage());
            }

            // Clear the input buffer:
            inputBufferUsed = false;
        }

        public void closeComPort() throws SerialCommunicationException {
            checkPortIsOpen();
            try {
                LONG retCode = kernel32.closeHandle(portHandle);
                // Cleared before the result is checked, so the port counts as closed even when
                // CloseHandle fails.
                portHandle = null;
                if(!retCode.asBoolean()) {
                    throw new SerialCommunicationException(80002,
                        "closeComPort: CloseHandle failed with error "+retCode.getLastError());
                }
            }
            catch (WinException wex) {
                portHandle = null;
                throw new SerialCommunicationException(80002,
                    "WinException: "+wex.getLocalizedMessage());
            }
        }

    /**
     * Minimum native write buffer; a larger one is allocated only for longer data.
     */
    private static final int DEFAULT_WRITE_BUFFER_SIZE = 4096;
    
    private POINTER globalBufferWrite_p = null;
    private P_DWORD globalBufferWrite_bytesWritten = null;
    private P_Byte globalBufferWrite_buffer = null;
    private int globalBufferWriteLength = 0;

    /**
     * write data.
     */
    public void write(byte[] data, int timeout) throws SerialCommunicationException {
        // The write total multiplier is 0, so the whole write is bounded by timeout ms whatever
        // its length.
        checkPortIsOpen();
        try {
            // bytesWritten and the write buffer are created on first call.

            // Set a timeout: Now we wait for at most timeout ms for a writing
            setTimeout(timeout);
            DWORD dataLength = DWORD.create(data.length);
            if(globalBufferWrite_bytesWritten==null) {
                globalBufferWrite_bytesWritten = P_DWORD.create(0);
            }
            
            // the global write buffer only grows. Min 4096.
            if(globalBufferWrite_buffer==null) {
                // Example: a first write of 100 bytes allocates 4096; a later 5000-byte write
                // replaces it with 5000. It never shrinks.
                int len=Math.max(data.length, DEFAULT_WRITE_BUFFER_SIZE);
                globalBufferWrite_buffer = P_Byte.create(len, null);
                globalBufferWriteLength = len;
                globalBufferWrite_p = POINTER.create(globalBufferWrite_buffer);
            }
            if(data.length>globalBufferWriteLength) {
                globalBufferWrite_buffer = P_Byte.create(data.length, null);
                globalBufferWriteLength = data.length;
                globalBufferWrite_p = POINTER.create(globalBufferWrite_buffer);
            }
            globalBufferWrite_buffer.setValue(data);

            // dataLength, not the buffer size, limits what is sent, so leftover bytes from an
            // earlier longer write are not sent.
            LONG retCode = kernel32.writeFile(portHandle, globalBufferWrite_p, dataLength, 
                    globalBufferWrite_bytesWritten, null);
            if(!retCode.asBoolean()) {
                throw new SerialCommunicationException(80004,
                    "WriteFile failed with error "+retCode.getLastError());
            }
            // A short write means the write timeout expired, so it gets the timeout id 80006
            // rather than 80004.
            if(globalBufferWrite_bytesWritten.getElement(0) != data.length) {
                throw new SerialCommunicationException(80006,
                    "WriteFile did not write all bytes within timeout!");
            }
        }
        catch(WinException wex) {
            throw new SerialCommunicationException(80004,
                    "WinException: "+wex.getLocalizedMessage());
        }
    }

    /**
     * @return true if a byte is available (can be read with read(..) within timeout)
     */

    public boolean available(int timeout) throws SerialCommunicationException {
        checkPortIsOpen();
        // A byte taken by an earlier call counts without touching the port.
        if(inputBufferUsed) { return true; }
        // if timeout==0, then ONLY the inputBuffer counts as info
        // is available:
        if(timeout!=0) {
            try {
                // Masked to 0..255 to match what read(int) returns; e.g. byte -1 is stored as 255.
                inputBuffer = readDirect(timeout) & 255;
                inputBufferUsed = true;
            }
            catch(SerialCommunicationException ex) {
                // A timeout (80006) only means no byte arrived; any other error is passed on.
                if(ex.getID() != 80006) {
                    throw ex;
                }
            }
        }
        return inputBufferUsed;
    }

    /**
     * tries to read up to maxBytes within maxTime. May read less than maxBytes
     * within the given timeout.
     */
    public byte[] read(int maxBytes, long maxTime) throws SerialCommunicationException {
        checkPortIsOpen();
        // return if maxBytes is wrong:
        if(maxBytes<=0) {
            // Returns empty without consuming the lookahead byte.
            return new byte[0];
        }
        long startTime = System.currentTimeMillis();
        long endTime = startTime + maxTime;
        int bytesRead = 0;
        byte[] buffer = new byte[maxBytes];
        // The lookahead byte goes first to keep the stream order.
        if(inputBufferUsed) {
            buffer[0] = (byte)inputBuffer;
            inputBufferUsed = false;
            bytesRead = 1;
        }

        while(bytesRead < maxBytes) {
            // Remaining time is recomputed each pass, so maxTime bounds the whole call, not each
            // byte. With maxTime <= 0, only the lookahead byte can be returned.
            maxTime = endTime - System.currentTimeMillis();
            if(maxTime > 0) {
                try {
                    buffer[bytesRead] = readDirect(maxTime);
                    bytesRead++;
                }
                catch(SerialCommunicationException sce) {
                    // A per-byte timeout is not an error here; the loop retries until the deadline
                    // passes.
                    if(sce.getID()!=80006) {
                        throw sce;
                    }
                }
            }
            else {
                break;
            }
        }

        // if maxBytes bytes were obtained, then bytesRead == maxBytes,
        // and thus we return the buffer:
        
        if(bytesRead == maxBytes) return buffer;
        // else we must return the bytes read (without the timeout dummy values)
        byte[] result = new byte[bytesRead];
        // Example: maxBytes 10 with 3 bytes arrived gives a 3-byte array; with none, an empty one.
        System.arraycopy(buffer, 0, result, 0, bytesRead);
        return result;
    }
    /**
     * @throws SerialCommunicationException with the read timeout id if no byte is available
     * within timeout ms.
     */
    public int read(int timeout) throws SerialCommunicationException {
        checkPortIsOpen();

        if(inputBufferUsed) {
            inputBufferUsed = false;
            return inputBuffer;
        }
        else {
            // Masking stops sign extension, so the result is in 0..255 and never negative.
            return readDirect(timeout) & 255;
        }
    }

    private POINTER globalBufferReadDirect_p = null;
    private P_DWORD globalBufferReadDirect_bytesRead = null;
    private P_Byte globalBufferReadDirect_buffer = null;

    /**
     * reads one byte from the serial inputBuffer.
     * Wait up to timeout ms if no bytes are available.
     *
     * @return the byte read.
     *
     * @throws SerialCommunicationException with the read timeout id if no byte is available
     * within timeout ms.
     * @throws SerialCommunicationException with the read error id if another error occured
     */
    private byte readDirect(long timeout) throws SerialCommunicationException {
        try {
            // Each call rewrites all port timeouts, the write timeout included.
            setTimeout((int)timeout);
            // Native buffers are created once and shared by every later call on this instance.
            if(globalBufferReadDirect_buffer==null) {
                globalBufferReadDirect_buffer = P_Byte.create((byte)0);
            }
            if(globalBufferReadDirect_p==null) {
                globalBufferReadDirect_p = POINTER.create(globalBufferReadDirect_buffer);
            }
            if(globalBufferReadDirect_bytesRead == null) {
                globalBufferReadDirect_bytesRead = P_DWORD.create(0);
            }
            LONG retCode = kernel32.readFile(portHandle, globalBufferReadDirect_p, DWORD.get1(), 
                    globalBufferReadDirect_bytesRead, null);
            if(!retCode.asBoolean()) {
                throw new SerialCommunicationException(80005,
                        "ReadFile failed with error "+retCode.getLastError());
            }
            else {
                // A successful ReadFile with zero bytes is how the read timeout shows; it maps to
                // 80006, which callers treat as no data.
                if(globalBufferReadDirect_bytesRead.getElement(0) != 1) {
                    throw new SerialCommunicationException(80006,
                            "ReadFile did not read a byte within timeout!");
                }
                else {
                    return globalBufferReadDirect_buffer.getElement(0);
                }
            }
        }
        catch(WinException wex) {
            throw new SerialCommunicationException(80005,
                    "WinException: "+wex.getLocalizedMessage());
        }
    }


    /**
     * checks if the serial port is open. If not, a SerialCommunicationException
     * with the port-not-open id is thrown.
     */
    private void checkPortIsOpen() throws SerialCommunicationException {
        // 80007 is shared with setComPortParams refusing to change an open port.
        if(portHandle==null) {
            throw new SerialCommunicationException(80007,
                    "port is not open!");
        }
    }

    /**
     * maps the parity type to the win32 parity value.
     */
    private int createParityParameter(int parity_const) {
        // Unknown values fall back to no parity, the same as type 1.
        switch (parity_const)
        {
            case 1:
                return NOPARITY;
            case 2:
                return EVENPARITY;
            case 3:
                return ODDPARITY;
            default:
                return NOPARITY;
        }
    }

    /**
     * maps the stop bits type to the win32 stop bits value.
     */
    private int createStopBitsParameter(int stopBits_const) {
        // 3 maps to one and a half stop bits, but setComPortParams lets only 1 or 2 through.
        switch (stopBits_const)
        {
            case 1:
                return ONESTOPBIT;
            case 2:
                return TWOSTOPBITS;
            case 3:
                return ONE5STOPBITS;
            default:
                return ONESTOPBIT;
        }
    }

    /**
     * sets timeout for ReadFile to specified ms.
     */
    private void setTimeout(int timeout) throws WinException {
        if(globalBufferTimeout == null) {
            globalBufferTimeout = P_COMMTIMEOUTS.create();
        }
        // With interval and multiplier both MAXDWORD and a constant between 1 and MAXDWORD-1,
        // ReadFile returns at once if a byte is waiting. Otherwise it returns as soon as one
        // arrives, or with zero bytes after timeout ms.
        globalBufferTimeout.set_ReadIntervalTimeout(MAXDWORD); // MAXDWORD = -1
        globalBufferTimeout.set_ReadTotalTimeoutMultiplier(MAXDWORD); // MAXDWORD = -1
        globalBufferTimeout.set_ReadTotalTimeoutConstant(timeout);
        globalBufferTimeout.set_WriteTotalTimeoutMultiplier(0);
        // Multiplier 0 makes the write limit timeout ms in total, independent of the byte count.
        globalBufferTimeout.set_WriteTotalTimeoutConstant(timeout);
        // Needs an open handle; it is first called only after CreateFile succeeded.
        LONG retCode = kernel32.setCommTimeouts(portHandle, globalBufferTimeout);
        if(!retCode.asBoolean()) {
            throw new WinException(retCode.getLastError());
        }
    }

}
