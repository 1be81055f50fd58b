// Stand-in for JNIWrapper's WinHTTP binding, which is Windows-only.
package com.jniwrapper.win32.winhttp;

public class WinHttpException extends Exception {

    public WinHttpException(String message) {
        super(message);
    }
}
