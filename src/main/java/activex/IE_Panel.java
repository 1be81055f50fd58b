/*
 * Embeds a browser ActiveX control, chosen by the ProgID constant, in a Swing panel through an
 * OleContainer. The constructor initializes OLE, lays out the container and has the OLE message
 * loop create the control. loadPage, print and shutdown each post their work to that same loop and
 * block until it has run. Each of them acts on whatever object createOleObject placed in the
 * container.
 */
package activex;

import com.jniwrapper.win32.automation.Automation;
import com.jniwrapper.win32.automation.OleContainer;
import com.jniwrapper.win32.automation.OleMessageLoop;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.ole.OleFunctions;

import java.awt.BorderLayout;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;

import javax.swing.JPanel;

public class IE_Panel extends JPanel {

    private OleContainer _container = new OleContainer();

    private static final String IEXPLORER_PROGID = "Shell.Explorer.2";

    /**
     * Create Panel
     */
    public IE_Panel() {
        // OLE is initialized before init because init already asks the message loop to create the
        // control.
        OleFunctions.oleInitialize();
        init();
    }

    private void init() {
        setLayout(new BorderLayout());
        add(_container, BorderLayout.CENTER);

        doCreateOleObject();

        // update ActiveX size when container component is resized.
        addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
            @Override
            public void ancestorResized(HierarchyEvent e) {
                // Resizes that arrive while the container holds no object are ignored, so the verb
                // is only sent to a live control.
                if (_container.getOleObject() != null) {
                    _container.doVerb(-4); // OLEIVERB_UIACTIVATE
                }
            }
        });
    }

    private void doCreateOleObject() {
        try {
            // The string must match the public method name createOleObject exactly, since the loop
            // finds it by reflection; any exception is only printed and the constructor still
            // completes.
            OleMessageLoop.invokeMethod(this, "createOleObject"); // this method will be called via reflection
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createOleObject() {
        // Runs on the OLE message loop thread, which is where every call on the container in this
        // class is made.
        _container.createObject(IEXPLORER_PROGID);
        _container.uiActivate();
    }

    private void destroyOleObject() {
        try {
            OleMessageLoop.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    _container.destroyObject();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the especified page
     *
     * @param filePath the path to the document to show.
     */
    public void loadPage(final String filePath) {

        try {
            OleMessageLoop.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    // A new Automation wrapper is built on each call around the container's
                    // current object; Navigate2 gets the path or URL as its only argument.
                    Automation webBrowser = new Automation(_container.getOleObject());
                    webBrowser.invoke("Navigate2", new Object[]{filePath});
                } // end run
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Print the actual loaded page
     */
    public void print() {

        try {
            OleMessageLoop.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    Automation webBrowser = new Automation(_container.getOleObject());
                    // The returned Variant's integer value is written to standard output;
                    // exceptions from run are caught and printed by the catch below.
                    Variant var = webBrowser.invoke("ExecWB", new Object[]{new Integer(6), // OLECMDID_PRINT
                        new Integer(1)     // OLECMDEXECOPT_PROMPTUSER
                    }
                    );
                    System.out.println(var.getIntVal().toString());
                } // end run
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * shutts down Internet explorer.
     */
    public void shutdown() {
        // Blocks until destroyObject has run on the OLE message loop thread.
        destroyOleObject();
    }

} // end class
