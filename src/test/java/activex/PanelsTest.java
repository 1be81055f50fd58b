/*
 * Exercises the browser panels, the PDF panel and the test frame only through their public calls.
 * Content is found by searching each container for a JEditorPane. Each panel test loads something,
 * checks the editor's page or text, then expects shutdown or close to leave no editor. Pages come
 * from a temporary folder per test, except in the frame test, which uses a fixed file path.
 */
package activex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import updater.UpdaterTestSupport;

/** The browser and PDF panels and the test frame, through their public calls. */
public class PanelsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The editor shown in the container, once the event thread has done what was posted to it. */
    static JEditorPane editor(Container c) throws Exception {
        // An empty task is posted and waited for, so anything the panels queued on the event
        // thread earlier has run before the search.
        SwingUtilities.invokeAndWait(() -> { });
        List<JEditorPane> found = UpdaterTestSupport.components(c, JEditorPane.class);
        // A null return means no editor; the shutdown and close checks rely on it.
        return found.isEmpty() ? null : found.get(0);
    }

    String page() throws Exception {
        File page = tmp.newFile("page.html");
        Files.write(page.toPath(), "<html><body>page</body></html>".getBytes());
        // A file: URI string is passed, the same form loadPage receives in the example caller.
        return page.toURI().toString();
    }

    @Test
    public void testFrameOpensThePageAndMovesThePanelIntoAnUndecoratedDialog() throws Exception {
        // The frame's first menu item is expected to open this fixed path, so the file is created
        // when absent and left in place afterwards.
        File test = new File("/c:/temp/test.html");
        if (!test.exists()) {
            test.getParentFile().mkdirs();
            Files.write(test.toPath(), "<html><body>test</body></html>".getBytes());
        }
        IE_TestFrame frame = new IE_TestFrame();
        frame.setVisible(true);
        SwingUtilities.invokeAndWait(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
        // Only the path parts are compared, so the check does not depend on how scheme and host
        // are written.
        assertEquals(test.toURI().toURL().getPath(), editor(frame.ie_panel).getPage().getPath());
        // Items 1 and 2 together must move the panel into an undecorated JDialog of the frame's
        // size, as asserted below.
        SwingUtilities.invokeAndWait(() -> frame.getJMenuBar().getMenu(0).getItem(1).doClick());
        SwingUtilities.invokeAndWait(() -> frame.getJMenuBar().getMenu(0).getItem(2).doClick());
        JDialog dialog = (JDialog) SwingUtilities.getWindowAncestor(frame.ie_panel);
        assertTrue(dialog.isUndecorated());
        assertEquals(frame.getSize(), dialog.getSize());
        dialog.dispose();
        frame.dispose();
    }

    @Test
    public void iePanelShowsThePageAndShutdownLeavesNoControl() throws Exception {
        IE_Panel panel = new IE_Panel();
        panel.loadPage(page());
        assertTrue(editor(panel).getPage().toString().endsWith("page.html"));
        // print is only required not to throw here.
        panel.print();
        panel.shutdown();
        assertNull(editor(panel));
    }

    @Test
    public void iePanel3ShowsThePageAndCloseLeavesNoControl() throws Exception {
        IE_Panel3 panel = new IE_Panel3();
        panel.loadPage(page());
        assertTrue(editor(panel).getPage().toString().endsWith("page.html"));
        panel.close();
        assertNull(editor(panel));
    }

    @Test
    public void pdfPanelReportsAMissingFileAndStaysUsable() throws Exception {
        PDF_Panel panel = new PDF_Panel();
        panel.loadPage(tmp.getRoot() + "/missing.pdf", true);
        // A missing file must leave the editor empty rather than throw, and the same panel must
        // accept the next load.
        assertEquals("", editor(panel).getText());
        File pdf = tmp.newFile("doc.pdf");
        panel.loadPage(pdf.getPath(), false);
        // For an existing file, the editor's text is expected to name its path.
        assertTrue(editor(panel).getText().contains(pdf.getPath()));
        panel.shutdown();
        assertNull(editor(panel));
    }
}
