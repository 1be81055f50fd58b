/*
 * Checked UpdateException subtype, carrying an optional message and nothing else.
 */
package updater;

public class UpdateErrorException extends UpdateException
{
    public UpdateErrorException(){
        super();
    }

    public UpdateErrorException(String msg){
        super(msg);
    }
}
