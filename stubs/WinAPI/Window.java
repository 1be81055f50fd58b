// Stand-in for the Windows API binding, which this machine lacks: there is no native window to
// retitle here, so the title is printed.
package WinAPI;

public class Window {

    public static void changeWindow(String title) {
        System.out.println("changeWindow: " + title);
    }
}
