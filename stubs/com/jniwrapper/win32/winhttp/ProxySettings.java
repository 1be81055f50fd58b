// Stand-in for JNIWrapper's WinHTTP binding, which is Windows-only: a proxy host and port.
package com.jniwrapper.win32.winhttp;

public class ProxySettings {

    private String url;
    private int port;

    public ProxySettings(String url, int port) {
        this.url = url;
        this.port = port;
    }

    /** The proxy host, or null when there is none. */
    public String getURL() {
        return url;
    }

    public int getPort() {
        return port;
    }
}
