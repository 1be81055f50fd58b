// Stand-in for JNIWrapper's OLE message loop, which is Windows-only: one thread runs the calls.
package com.jniwrapper.win32.automation;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OleMessageLoop {

    private static final ExecutorService loop = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "OleMessageLoop");
        t.setDaemon(true);
        return t;
    });

    /** Calls a public method with no arguments by reflection. */
    public static void invokeMethod(Object target, String methodName) throws Exception {
        target.getClass().getMethod(methodName).invoke(target);
    }

    /** Runs the Runnable on the message-loop thread and rethrows what it throws. */
    public static void invokeAndWait(Runnable r) throws Exception {
        try {
            loop.submit(r).get();
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw (Error) cause;
        }
    }
}
