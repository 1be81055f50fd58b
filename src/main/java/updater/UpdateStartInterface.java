/*
 * Single hook for running custom code against an UpdaterInterface.
 */
package updater;

public interface UpdateStartInterface
{
    public void startCustomCode(UpdaterInterface updateInterface) throws UpdateException;
}
