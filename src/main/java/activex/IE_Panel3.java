package activex;

import com.jniwrapper.win32.ie.Browser;
import com.jniwrapper.win32.ie.command.PrintCommand;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * Variant of IE_Panel2 that keeps the Browser type directly. navigate and print do not wait for
 * ready, and it adds close().
 */
public class IE_Panel3 extends JPanel {

    private Browser _browser;

    /**
     * Create Panel
     */
    public IE_Panel3() {
        // try to run in non-isolated process mode
        System.setProperty("JExplorer.runInIsolatedProcess", "false"); 
        // createBrowser sets the same property again, so the property is in place before
        // construction even if createBrowser is reused.
        _browser = createBrowser();

        init();
    }

    
    private void init() {
        setLayout(new BorderLayout());
        add(_browser, BorderLayout.CENTER);
        _browser.addMouseListener(new MouseAdapter(){

            @Override
            public void mousePressed(MouseEvent e) {
                super.mousePressed(e);
            }
        });
    }

    /**
     * Shows the especified page
     *
     * @param filePath the path to the document to show.
     */
    public void loadPage(String filePath) {

        // Unlike IE_Panel2, no waitReady call follows the navigation.
        _browser.navigate(filePath);
    }

    /**
     * Print the actual loaded page
     */
    public void print() {

        _browser.execute(new PrintCommand(false));
    }
    
    /**
     * Closes the browser. The panel has no way to create a new one afterwards.
     */
    public void close()
    {
        _browser.close();
    }

    
    private Browser createBrowser()
    {
       // try to run in non-isolated process mode
       System.setProperty("JExplorer.runInIsolatedProcess", "false"); 
       
       Browser webBrowser = new Browser();
       // Silent mode suppresses error dialogs such as script errors.
       webBrowser.setSilent(true);
       return webBrowser;
    }
    
} // end class
