// Stand-in for JNIWrapper's Internet Explorer binding, which is Windows-only: the browser calls
// the project makes.
package com.jniwrapper.win32.ie;

import com.jniwrapper.win32.ie.command.PrintCommand;

public interface WebBrowser {

    void navigate(String url);

    void waitReady(long millis);

    void setSilent(boolean silent);

    boolean execute(PrintCommand command);
}
