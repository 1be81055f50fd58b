package wow.basic.communication;

/**
 * Port data of a serial port, whose [0] is the port name, and its baud rate.
 */
public class SerialPortInfo {

    private String[] portData;
    private int baudRate;

    public SerialPortInfo(String[] portData, int baudRate) {
        this.portData = portData;
        this.baudRate = baudRate;
    }

    public String[] getPortData() {
        return portData;
    }

    public int getBaudRate() {
        return baudRate;
    }
}
