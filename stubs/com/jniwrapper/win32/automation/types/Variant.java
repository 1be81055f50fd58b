// Stand-in for JNIWrapper's COM automation, which is Windows-only: a boolean VARIANT.
package com.jniwrapper.win32.automation.types;

public class Variant {

    private boolean value;

    public Variant(boolean value) {
        this.value = value;
    }

    public Integer getIntVal() {
        return value ? 1 : 0;
    }
}
