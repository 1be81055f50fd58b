/*
 * Checked UpdateException subtype, carrying an optional message and nothing else.
 */
package updater;

public class UpdateAbortException extends UpdateException
{
    public UpdateAbortException(){
        super();
    }

    public UpdateAbortException(String msg){
        super(msg);
    }
}
