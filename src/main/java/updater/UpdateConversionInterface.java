/*
 * Declares a conversion step that works entirely through a passed UpdaterInterface; it has boolean
 * check and run steps, commit and rollback, an int array of dependencies and a success query, and
 * any of them may throw UpdateException.
 */
package updater;

public interface UpdateConversionInterface
{
    public boolean check(UpdaterInterface updateInterface) throws UpdateException;

    public boolean runConversion(UpdaterInterface updateInterface) throws UpdateException;

    public void commit(UpdaterInterface updateInterface) throws UpdateException;

    public void rollBack(UpdaterInterface updateInterface) throws UpdateException;

    public int[] getDependencies(UpdaterInterface updateInterface) throws UpdateException;

    public boolean wasSuccessFull(UpdaterInterface update_interface) throws UpdateException;
}
