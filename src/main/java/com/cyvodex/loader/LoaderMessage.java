/*
 * Immutable-by-convention record of one status message: source name, sqlcode, text and severity,
 * where severity runs from 0 for completion up to 4 for abort.
 */
package com.cyvodex.loader;

public class LoaderMessage {
    public static final int SEVERITY_COMPLETED = 0;
    public static final int SEVERITY_INFO = 1;
    public static final int SEVERITY_WARNING = 2;
    public static final int SEVERITY_ERROR = 3;
    public static final int SEVERITY_ABORT = 4;

    String actor;
    String message;
    int sqlcode;
    int severity;

    public LoaderMessage(String actor, int sqlcode, String message, int severity){
        this.actor = actor;
        this.sqlcode = sqlcode;
        this.message = message;
        this.severity = severity;
    }

}
