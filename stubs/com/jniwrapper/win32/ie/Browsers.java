// Stand-in for JNIWrapper's Internet Explorer binding, which is Windows-only: the browser's
// proxy comes from the http_proxy environment variable.
package com.jniwrapper.win32.ie;

import com.jniwrapper.win32.winhttp.ProxySettings;
import com.jniwrapper.win32.winhttp.WinHttpException;

import java.net.URI;

public class Browsers {

    public static ProxySettings getProxySettings() throws WinHttpException {
        String proxy = System.getenv("http_proxy");
        if (proxy == null || proxy.isEmpty()) {
            return new ProxySettings(null, -1);
        }
        try {
            URI uri = new URI(proxy.contains("://") ? proxy : "http://" + proxy);
            return new ProxySettings(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort());
        } catch (Exception ex) {
            throw new WinHttpException(ex.getMessage());
        }
    }
}
