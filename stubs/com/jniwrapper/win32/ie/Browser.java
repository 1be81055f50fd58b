// Stand-in for JNIWrapper's Internet Explorer component, which is Windows-only: pages are shown
// in a Swing JEditorPane, and printing goes through java.awt.print.
package com.jniwrapper.win32.ie;

import com.jniwrapper.win32.ie.command.PrintCommand;

import java.awt.BorderLayout;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

public class Browser extends JPanel implements WebBrowser {

    private final JEditorPane editor = new JEditorPane();
    private final JScrollPane scrollPane = new JScrollPane(editor);
    private boolean silent = false;
    private boolean ready = true;

    public Browser() {
        super(new BorderLayout());
        editor.setEditable(false);
        // Pages load in the thread that sets them, so a page is ready once setPage returns.
        editor.setEditorKitForContentType("text/html", new HTMLEditorKit() {
            public Document createDefaultDocument() {
                Document doc = super.createDefaultDocument();
                ((javax.swing.text.AbstractDocument) doc).setAsynchronousLoadPriority(-1);
                return doc;
            }
        });
        add(scrollPane, BorderLayout.CENTER);
    }

    public void navigate(final String url) {
        synchronized (this) {
            ready = false;
        }
        onEventThread(new Runnable() {
            public void run() {
                try {
                    editor.setPage(new URL(url));
                } catch (Exception ex) {
                    if (!silent) {
                        System.out.println("Browser: could not load " + url + ": " + ex);
                    }
                }
                synchronized (Browser.this) {
                    ready = true;
                    Browser.this.notifyAll();
                }
            }
        });
    }

    /** Shows a plain text in place of a page. */
    public void showText(final String text) {
        onEventThread(new Runnable() {
            public void run() {
                editor.setContentType("text/plain");
                editor.setText(text);
            }
        });
    }

    /** Waits until the page has loaded or the time is up; on the event thread the page is already loaded. */
    public synchronized void waitReady(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!ready && !SwingUtilities.isEventDispatchThread()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException ex) {
                break;
            }
        }
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Prints the shown page; false when there is no printer or printing failed. */
    public boolean execute(PrintCommand command) {
        if (PrinterJob.lookupPrintServices().length == 0) {
            System.out.println("Browser: no printer found, nothing printed");
            return false;
        }
        try {
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintable(editor.getPrintable(null, null));
            if (command.isPrompt() && !job.printDialog()) {
                return false;
            }
            job.print();
            return true;
        } catch (PrinterException ex) {
            System.out.println("Browser: printing failed: " + ex.getMessage());
            return false;
        }
    }

    public void close() {
        onEventThread(new Runnable() {
            public void run() {
                remove(scrollPane);
                revalidate();
                repaint();
            }
        });
    }

    private static void onEventThread(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
