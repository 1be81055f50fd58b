/*
 * Declares what a serial port driver offers: open with framing settings and a timeout, change
 * parameters, write, poll, read a byte block or a single value, and close. Each call reports
 * failure as SerialCommunicationException. openComPort takes its baud rate from SerialPortInfo;
 * setComPortParams takes it directly.
 */
package wow.basic.communication;

/**
 * Driver for a serial communication port.
 */
public interface SerialCommunicationDriver {

    public void setComPortParams(int baud_rate, int parity, int data_bits, int stop_bits, int flow_control) throws SerialCommunicationException;

    public void openComPort(SerialPortInfo port, int parity, int data_bits, int stop_bits, int flow_control, int timeout) throws SerialCommunicationException;

    public void closeComPort() throws SerialCommunicationException;

    public void write(byte[] data, int timeout) throws SerialCommunicationException;

    public boolean available(int timeout) throws SerialCommunicationException;

    public byte[] read(int maxBytes, long maxTime) throws SerialCommunicationException;

    public int read(int timeout) throws SerialCommunicationException;
}
