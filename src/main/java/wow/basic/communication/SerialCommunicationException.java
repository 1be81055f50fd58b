package wow.basic.communication;

/**
 * Error of a serial communication driver, with its numeric id.
 */
public class SerialCommunicationException extends Exception {

    private int id;

    public SerialCommunicationException(int id, String message) {
        super(message);
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
