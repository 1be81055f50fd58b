// Stand-in for JNIWrapper's COM automation, which is Windows-only: the calls the panels make,
// carried out on the stand-in control.
package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.ie.Browser;
import com.jniwrapper.win32.ie.command.PrintCommand;

public class Automation {

    private Browser control;

    public Automation(Object control) {
        if (control instanceof IDispatchImpl) {
            control = ((IDispatchImpl) control).getControl();
        }
        this.control = (Browser) control;
    }

    public Variant invoke(String name, Object[] args) {
        if ("Navigate2".equals(name)) {
            control.navigate(args[0].toString());
            control.waitReady(2000L);
            return new Variant(true);
        } else if ("ExecWB".equals(name)) {
            return new Variant(control.execute(new PrintCommand(((Integer) args[1]).intValue() == 1)));
        } else if ("LoadFile".equals(name)) {
            setProperty("src", args[0]);
            return new Variant(true);
        } else if ("setShowToolbar".equals(name)) {
            boolean toolbar = ((Variant) args[0]).getIntVal().intValue() != 0;
            control.putClientProperty("showToolbar", toolbar);
            showDocument();
            return new Variant(true);
        }
        throw new RuntimeException("unknown method " + name);
    }

    public void setProperty(String name, Object value) {
        control.putClientProperty(name, value);
        showDocument();
    }

    // There is no PDF renderer here: the document's path and the toolbar flag are shown.
    private void showDocument() {
        control.showText("Document: " + control.getClientProperty("src") + "\nToolbar: " + control.getClientProperty("showToolbar"));
    }
}
