/*
 * Puts three panels side by side in one frame and drives them only from the main thread and a File
 * menu. Print reaches the two browser panels and Shutdown reaches all three. Pages load after the
 * frame is shown. A missing args[0] or args[1] fails with ArrayIndexOutOfBoundsException, and this
 * happens only after the window is already visible.
 */
import activex.IE_Panel;
import activex.IE_Panel3;
import activex.PDF_Panel;

import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Example caller of the browser and PDF panels: a frame with IE_Panel, IE_Panel3 and PDF_Panel.
 * Arguments: the HTML page's URL and the PDF file's path.
 */
public class PanelsExample {

    public static void main(String[] args) {
        final IE_Panel iePanel = new IE_Panel();
        final IE_Panel3 iePanel3 = new IE_Panel3();
        final PDF_Panel pdfPanel = new PDF_Panel();
        JFrame frame = new JFrame("Panels");
        frame.setLayout(new GridLayout(1, 3));
        frame.add(iePanel);
        frame.add(iePanel3);
        frame.add(pdfPanel);
        JMenu menu = new JMenu("File");
        JMenuItem print = new JMenuItem("Print");
        print.addActionListener(e -> {
            // Only the two browser panels are printed; the PDF panel gets no print call here.
            iePanel.print();
            iePanel3.print();
        });
        JMenuItem shutdown = new JMenuItem("Shutdown");
        shutdown.addActionListener(e -> {
            iePanel.shutdown();
            // IE_Panel3 is stopped with close, whereas the other two panels use shutdown.
            iePanel3.close();
            pdfPanel.shutdown();
        });
        menu.add(print);
        menu.add(shutdown);
        JMenuBar bar = new JMenuBar();
        bar.add(menu);
        frame.setJMenuBar(bar);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(1000, 600);
        frame.setVisible(true);
        iePanel.loadPage(args[0]);
        // Both browser panels load the same URL, so they can be compared side by side.
        iePanel3.loadPage(args[0]);
        pdfPanel.loadPage(args[1], true);
    }
}
