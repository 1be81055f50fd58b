/*
 * Declares the services given to update code: copying, deleting, zip-entry extraction and joining
 * of files, adding, changing or removing keys in property files, log and HTML output, and a
 * progress value that can be read, set, or have its maximum raised by a delta.
 */
package updater;

import java.util.zip.ZipFile;

public interface UpdaterInterface
{
    public boolean copy(String srcfile, String dstfile, boolean force, boolean delafter, long buflen) throws UpdateException;

    public boolean delete(String filename) throws UpdateException;

    public boolean extract_file(ZipFile zfile, String entry, String dst, boolean sub) throws UpdateException;

    boolean join(String src, String dst) throws UpdateException;

    public boolean addProperty(String filename, String key, String value) throws UpdateException;

    public boolean changeProperty(String filename, String key, String value) throws UpdateException;

    public boolean removeProperty(String filename, String key) throws UpdateException;

    public void setLogText(String logtext) throws UpdateException;

    public void showHTML(String html) throws UpdateException;

    /**
     * Unlike every other method here, declares no checked exception, so callers can log without a
     * try block.
     */
    public void logToFile(String mystring);

    public int getProgressValue() throws UpdateException;

    public void setProgressValue(int newvalue) throws UpdateException;

    public void addProgressValueToMax(int delta) throws UpdateException;
}
