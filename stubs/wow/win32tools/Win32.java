// Stand-in for the Windows API binding, which this machine lacks: there is no registry here.
package wow.win32tools;

public class Win32 {

    public static String readRegistryValueString(int hkey, String key, String name) throws Exception {
        throw new Exception("no registry on this machine: " + key + "\\" + name);
    }
}
