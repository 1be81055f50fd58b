/*
 * Checked base exception for the update package, holding only an optional message.
 */
package updater;

public class UpdateException extends Exception
{
    public UpdateException()
    {
        super();
    }

    public UpdateException(String msg)
    {
        super(msg);
    }
}
