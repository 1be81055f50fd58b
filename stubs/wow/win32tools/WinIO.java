// Stand-in for the Windows API binding, which this machine lacks: CreateFile and CloseHandle on
// plain files, share mode 0 holding the file exclusively through a java.nio FileLock.
package wow.win32tools;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Hashtable;

public class WinIO {

    private static Hashtable<Integer, RandomAccessFile> files = new Hashtable<Integer, RandomAccessFile>();
    private static int nextHandle = 1;

    public static synchronized int createFile(String name, int access, int shareMode, boolean inherit, int creation, int flags) throws Exception {
        RandomAccessFile file = new RandomAccessFile(name, "rw");
        if (shareMode == 0) {
            FileLock lock = file.getChannel().tryLock();
            if (lock == null) {
                file.close();
                throw new Exception("file " + name + " is in use");
            }
        }
        files.put(nextHandle, file);
        return nextHandle++;
    }

    public static synchronized void closeHandle(int handle) throws Exception {
        RandomAccessFile file = files.remove(handle);
        if (file != null) {
            file.close();
        }
    }
}
