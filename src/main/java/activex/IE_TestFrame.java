/*
 * A test window that shows one IE_Panel2 in the frame's content pane and drives it from a File
 * menu: open a fixed local HTML file, print, move the panel into a frameless dialog, or exit. The
 * panel field is set by createBrowserPanel in the constructor, so every menu action works on that
 * one instance. Each menu action catches and prints its own exceptions, so a failure stays inside
 * the listener on the Swing event thread.
 */
package activex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class IE_TestFrame extends JFrame {

    /**
     * Set once in createBrowserPanel; the menu listeners read it only when clicked, which is after
     * the constructor has finished, so building the menu before the panel is harmless.
     */
    IE_Panel2 ie_panel;

    /**
     * Create our frame
     *
     * @throws HeadlessException
     */
    public IE_TestFrame() throws HeadlessException {
        super("JNIWrapper - IE Integration");

        setFrameProperties();
        createMenu();
        createBrowserPanel();
    }

    /**
     * Set properties of our frame.
     */
    private void setFrameProperties() {
        setSize(1000, 800);
    }

    /**
     * Create an File-Menu with static values to open a webpages, print etc...
     */
    private void createMenu() {
        // use heavyweight popups for the menus
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        // The menu has a single File entry whose items are added in the order Open, Print,
        // JWindow, a separator, then Exit.
        JMenuBar menuBar = new JMenuBar();

        final JMenu menu = new JMenu("File");
        final JMenuItem openItem = new JMenuItem("Open http");
        final JMenuItem printItem = new JMenuItem("Print");
        final JMenuItem windowItem = new JMenuItem("JWindow");
        final JMenuItem exitItem = new JMenuItem("Exit");
        menu.add(openItem);
        menu.add(printItem);
        menu.add(windowItem);
        menu.addSeparator();
        menu.add(exitItem);

        openItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // IE_Panel2.loadPage waits up to 2000 ms for the page, and this listener runs
                    // on the event thread, so the window stays unresponsive until the page is
                    // ready or that time has passed.
                    ie_panel.loadPage("file:///c:/temp/test.html");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        printItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // IE_Panel2.print also waits up to 2000 ms after starting the print command,
                    // blocking the event thread the same way.
                    ie_panel.print();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        windowItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Every click builds a new undecorated dialog the size of the frame. Because a
                    // component can have only one parent, adding ie_panel here removes it from the
                    // frame's content pane. Closing the dialog disposes it and puts the panel back.
                    JDialog window = new JDialog(IE_TestFrame.this);
                    // DISPOSE_ON_CLOSE makes closing the dialog dispose it, which is what fires
                    // the windowClosed callback below.
                    window.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    window.addWindowListener(new WindowAdapter() {

                        @Override
                        public void windowClosed(WindowEvent e) {
                            // getContentPane and validate here resolve to the enclosing frame, not
                            // to the dialog, so the panel goes back into the frame's center and
                            // the frame is laid out again.
                            getContentPane().add(ie_panel, BorderLayout.CENTER);
                            validate();
                        }
                    });
                    window.setLocationRelativeTo(IE_TestFrame.this);
                    // This call overrides the centering just done by setLocationRelativeTo,
                    // putting the dialog's top-left corner on the frame's; with the frame's size
                    // set below, the dialog covers the frame exactly.
                    window.setLocation(IE_TestFrame.this.getX(), IE_TestFrame.this.getY());

                    // setUndecorated is only allowed while the dialog is not yet displayable, so
                    // it has to come before setVisible.
                    window.setUndecorated(true);
                    Dimension dim = IE_TestFrame.this.getSize();
                    window.setSize(dim);
                    window.setLayout(new BorderLayout());
                    window.setFocusable(true);
                    window.setFocusableWindowState(true);

                    JPanel window_panel = new JPanel();
                    window_panel.setDoubleBuffered(true);
                    window_panel.setOpaque(true);
                    window_panel.setFocusable(true);
                    window_panel.setLayout(new BorderLayout());

                    window_panel.add(ie_panel, BorderLayout.CENTER);

                    window.add(window_panel, BorderLayout.CENTER);
                    window.validate();
                    window.repaint();
                    window.setVisible(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        exitItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Ends the JVM at once with exit status 1.
                    System.exit(1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
        menuBar.add(menu);

        setJMenuBar(menuBar);
    }

    /**
     * Create the wrapper in the frame with given properties
     */
    private void createBrowserPanel() {
        // IE_Panel2's constructor sets its system property and creates the browser, so this is the
        // step that starts the embedded browser.
        ie_panel = new IE_Panel2();
        getContentPane().add(ie_panel, BorderLayout.CENTER);
        ie_panel.setVisible(true);
    }

    /**
     * Our program starts here - shows the frame with the embedded browser.
     *
     * @param args
     */
    public static void main(String[] args) {

        // Builds and shows the frame from the thread that calls main.
        new IE_TestFrame().setVisible(true);

    }
} // end class
