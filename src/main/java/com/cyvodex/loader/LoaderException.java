/*
 * Checked exception for loader failures; the abort flag marks failures that end the load.
 */
package com.cyvodex.loader;

public class LoaderException extends Exception {
    boolean abort;

    public LoaderException(String message, boolean abort) {
        super(message);
        this.abort = abort;
    }

    public boolean isAbort() {
        return this.abort;
    }
}
