// Stand-in for JNIWrapper's COM automation, which is Windows-only: a control seen as IDispatch.
package com.jniwrapper.win32.automation.impl;

public class IDispatchImpl {

    private Object control;

    public IDispatchImpl(Object control) {
        this.control = control;
    }

    public Object getControl() {
        return control;
    }
}
