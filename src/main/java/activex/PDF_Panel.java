/*
 * Embeds a PDF viewer ActiveX control, chosen by the ProgID constant, in a Swing panel and loads
 * documents into it, in the same way IE_Panel hosts its browser. The constructor initializes OLE
 * and has the OLE message loop call createOleObject; loadPage and shutdown post their work to that
 * loop and wait for it. loadPage first checks that the path names an existing file, then sets the
 * viewer's source, loads the file and sets toolbar visibility, all in one task on the loop.
 */
package activex;

import com.jniwrapper.win32.automation.Automation;
import com.jniwrapper.win32.automation.OleContainer;
import com.jniwrapper.win32.automation.OleMessageLoop;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.ole.OleFunctions;

import java.awt.BorderLayout;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.io.File;

import javax.swing.JPanel;

public class PDF_Panel extends JPanel {

    private OleContainer _container = new OleContainer();

    private static final String ACROBAT_READER_PROGID = "AcroPDF.PDF"; 

    /**
     * Create Panel
     */
    public PDF_Panel() {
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
                if (_container.getOleObject() != null) {
                    _container.doVerb(-4); // OLEIVERB_UIACTIVATE
                }
            }
        });
    }

    private void doCreateOleObject() {
        try {
            // The string must match the public method name createOleObject exactly, since the loop
            // finds it by reflection; any exception is only printed.
            OleMessageLoop.invokeMethod(this, "createOleObject");  // this method will be called via reflection
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createOleObject() {
        // Unlike IE_Panel, no uiActivate follows creation; in this class the control is only
        // activated through the resize listener's verb.
        _container.createObject(ACROBAT_READER_PROGID);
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
     * Shows pdf document
     * 
     * @param filePath the path to the document to show.
     * @param toolbar whether the viewer toolbar is shown
     */
    public void loadPage(final String filePath, final boolean toolbar) {

        try {
            OleMessageLoop.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    File file = new File(filePath);

                    // The path is checked as a local file, and a missing file stops run before the
                    // viewer is touched; the exception is then caught and printed by the catch
                    // below.
                    if (file.exists() == false) {
                        throw new RuntimeException("Couldn't find file: " + filePath);
                    }

                    // The container's object is wrapped as IDispatch so that Automation can reach
                    // the viewer's properties and methods by name.
                    final IDispatchImpl acrobatReader = new IDispatchImpl(_container.getOleObject());
                    final Automation automation = new Automation(acrobatReader); 

                    // The src property and LoadFile both receive the same path, in that order,
                    // before the toolbar is set.
                    automation.setProperty("src", filePath);
                    automation.invoke("LoadFile", new Object[]{filePath});

                    // shows or hides the viewer toolbar
                    automation.invoke("setShowToolbar", new Variant[]{new Variant(toolbar)});

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * shutts down Acroread.
     */
    public void shutdown() {
        // Blocks until destroyObject has run on the OLE message loop thread.
        destroyOleObject();
    }
} // end class
