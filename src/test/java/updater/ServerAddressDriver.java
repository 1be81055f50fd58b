package updater;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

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
    List<JTextField> fields = new ArrayList<JTextField>();
    while (fields.isEmpty()) {
      Thread.sleep(200);
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          fields.addAll(UpdaterTestSupport.components(w, JTextField.class));
        }
      }
    }
    final JTextField input = fields.get(0);
    SwingUtilities.invokeAndWait(() -> {
      input.setText(System.getProperty("server.address"));
      UpdateWindowDriver.find(UpdaterTestSupport.components(SwingUtilities.getWindowAncestor(input), JButton.class),
          UIManager.getString("OptionPane.okButtonText")).doClick();
    });
  }
}
