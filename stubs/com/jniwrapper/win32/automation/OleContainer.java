// Stand-in for JNIWrapper's OLE container, which is Windows-only: the control it creates is a
// stand-in Browser shown in this panel.
package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.ie.Browser;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class OleContainer extends JPanel {

    private Browser oleObject = null;

    public OleContainer() {
        super(new BorderLayout());
    }

    public void createObject(String progId) {
        oleObject = new Browser();
        oleObject.setName(progId);
        add(oleObject, BorderLayout.CENTER);
        revalidate();
    }

    /** The control, or null before createObject and after destroyObject. */
    public Object getOleObject() {
        return oleObject;
    }

    public void destroyObject() {
        if (oleObject != null) {
            remove(oleObject);
            oleObject = null;
            revalidate();
            repaint();
        }
    }

    public void doVerb(int verb) {
        repaint();
    }

    public void uiActivate() {
        repaint();
    }
}
