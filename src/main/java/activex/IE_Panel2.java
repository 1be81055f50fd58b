package activex;

import com.jniwrapper.win32.ie.Browser;
import com.jniwrapper.win32.ie.WebBrowser;
import com.jniwrapper.win32.ie.command.PrintCommand;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * Panel that embeds a Browser component. loadPage and print block the caller until the browser
 * reports ready.
 */
public class IE_Panel2 extends JPanel {

    private WebBrowser _browser; 
    
    /**
     * Create Panel
     */
    public IE_Panel2() {
        // try to run in non-isolated process mode
        System.setProperty("JExplorer.runInIsolatedProcess", "false"); 
        // The isolated-process property is set before the Browser is created.
        _browser = new Browser();
        //hide error messages, JavaScript errors etc.
        _browser.setSilent(true);
        init();
    }

    
    private void init() {
        setLayout(new BorderLayout());

        // The WebBrowser field type is not a Component. The cast relies on the field holding a
        // Browser.
        add((Component) _browser, BorderLayout.CENTER);
        
    }

    /**
     * Shows the especified page
     *
     * @param filePath the path to the document to show.
     */
    public void loadPage(String filePath) {

        _browser.navigate(filePath);
        // Blocks the calling thread until the page is ready or the 2000 timeout passes.
        _browser.waitReady(2000L);
    }

    /**
     * Print the actual loaded page
     */
    public void print() {

        _browser.execute(new PrintCommand(false));
        _browser.waitReady(2000L);
    }

} // end class
