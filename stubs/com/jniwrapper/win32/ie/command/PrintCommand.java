// Stand-in for JNIWrapper's Internet Explorer binding, which is Windows-only: a print request.
package com.jniwrapper.win32.ie.command;

public class PrintCommand {

    private boolean prompt;

    public PrintCommand(boolean prompt) {
        this.prompt = prompt;
    }

    public boolean isPrompt() {
        return prompt;
    }
}
