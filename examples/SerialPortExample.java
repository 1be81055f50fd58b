import wow.basic.communication.SerialCommunicationException;
import wow.basic.communication.SerialPortInfo;
import wow.win32tools.classes.Win32SerialPort;

/**
 * Example caller of the serial driver: opens the port, writes a text, prints the answer and closes
 * the port. Arguments: port name, baud rate, text.
 */
public class SerialPortExample {

    public static void main(String[] args) {
        Win32SerialPort port = new Win32SerialPort() {};
        try {
            port.openComPort(new SerialPortInfo(new String[]{args[0]}, Integer.parseInt(args[1])), 1, 8, 1, 0, 2000);
            byte[] text = args[2].getBytes();
            port.write(text, 2000);
            System.out.println("answer: " + new String(port.read(text.length, 2000)));
            port.closeComPort();
        } catch (SerialCommunicationException ex) {
            System.out.println("error " + ex.getID() + ": " + ex.getMessage());
        }
    }
}
