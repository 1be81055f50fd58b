/*
 * Drives the updater window from a second thread as a user would. It waits until an enabled Ready
 * button exists, finds the arrow buttons by their icons and order along x, and records the
 * editor's page after each step. The page list is written only after the updater thread ends, and
 * then the JVM exits.
 */
package updater;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

/**
 * Runs the updater in this JVM (started with -Dsystem_exit_allowed=false) and uses its window as
 * a user does: next, back, the page button "3", then Ready. Writes each page shown, one a line,
 * to the file named by the system property pages.file.
 */
public class UpdateWindowDriver {

  public static void main(String[] args) throws Exception {
    // Updater runs in its own thread, so its window can be driven while the constructor is still
    // running.
    Thread updater = new Thread(() -> new Updater());
    updater.start();
    List<JButton> buttons = new ArrayList<JButton>();
    JButton ready = null;
    // Every 200 ms the buttons of all frames are collected anew until Ready exists and is enabled.
    while (ready == null || !ready.isEnabled()) {
      Thread.sleep(200);
      buttons.clear();
      for (Frame frame : Frame.getFrames()) {
        buttons.addAll(UpdaterTestSupport.components(frame, JButton.class));
      }
      ready = find(buttons, "Ready");
    }
    Thread.sleep(500);
    List<JButton> arrows = new ArrayList<JButton>();
    for (JButton b : buttons) {
      // Only icon buttons are taken as arrows; text buttons such as page numbers and Ready are
      // excluded.
      if (b.getIcon() != null) {
        arrows.add(b);
      }
    }
    // Sorted left to right, the leftmost icon button is back and the rightmost is next.
    arrows.sort((a, b) -> a.getX() - b.getX());
    JButton back = arrows.get(0), next = arrows.get(arrows.size() - 1);
    final List<JButton> all = buttons;
    // The first step is null, so the starting page is recorded without pressing anything; with
    // next then back, the file gets four pages in all.
    final JButton[] steps = {null, next, back};
    StringBuilder pages = new StringBuilder();
    for (JButton step : steps) {
      // Arrows and Ready receive a synthetic mouse release at (5,5), while the page button "3"
      // uses doClick.
      SwingUtilities.invokeAndWait(() -> release(step));
      pages.append(page(all)).append('\n');
    }
    SwingUtilities.invokeAndWait(() -> find(all, "3").doClick());
    pages.append(page(all)).append('\n');
    final JButton readyButton = ready;
    SwingUtilities.invokeAndWait(() -> release(readyButton));
    // The file is written only once the Updater constructor has returned.
    updater.join();
    FileWriter out = new FileWriter(System.getProperty("pages.file"));
    out.write(pages.toString());
    out.close();
    System.exit(0);
  }

  static void release(JButton button) {
    if (button != null) {
      // Click count 1, no popup trigger, left button.
      button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
    }
  }

  static String page(List<JButton> buttons) throws Exception {
    final String[] page = new String[1];
    SwingUtilities.invokeAndWait(() -> {
      // The frame is reached from the first collected button, and the page of its first
      // JEditorPane is read on the event thread; no page shows as "null".
      Container c = SwingUtilities.getAncestorOfClass(Frame.class, buttons.get(0));
      page[0] = String.valueOf(UpdaterTestSupport.components(c, JEditorPane.class).get(0).getPage());
    });
    return page[0];
  }

  static JButton find(List<JButton> buttons, String text) {
    for (JButton b : buttons) {
      if (text.equals(b.getText())) {
        return b;
      }
    }
    return null;
  }
}
