// Stand-in for JNIWrapper's OLE binding, which is Windows-only: there is no OLE to initialize.
package com.jniwrapper.win32.ole;

public class OleFunctions {

    public static void oleInitialize() {
    }
}
