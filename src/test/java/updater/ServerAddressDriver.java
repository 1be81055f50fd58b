package updater;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Runs RemoteUpdater in this JVM and answers its connection error dialog as a user does: types the
 * address named by the system property server.address into the field and presses OK.
 */
public class ServerAddressDriver {

  public static void main(String[] args) throws Exception {
    new Thread(() -> RemoteUpdater.main(args)).start();
    JTextField field = null;
    while (field == null) {
      Thread.sleep(200);
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          field = (JTextField) find(w, JTextField.class, null);
        }
      }
    }
    final JTextField input = field;
    SwingUtilities.invokeAndWait(() -> {
      input.setText(System.getProperty("server.address"));
      ((JButton) find(SwingUtilities.getWindowAncestor(input), JButton.class, UIManager.getString("OptionPane.okButtonText"))).doClick();
    });
  }

  /** The first component of the given type, and with the given text if one is named, inside c. */
  static Component find(Container c, Class<?> type, String text) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
        return child;
      }
      if (child instanceof Container) {
        Component found = find((Container) child, type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
