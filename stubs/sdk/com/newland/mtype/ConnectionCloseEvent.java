// Stands in for the Newland card-reader SDK (ME30/ME11): the event a closed reader connection reports.
package com.newland.mtype;

public class ConnectionCloseEvent {
    private final Throwable exception;

    /** A close without an exception is a plain (successful) close. */
    public ConnectionCloseEvent(Throwable exception) {
        this.exception = exception;
    }

    public boolean isSuccess() {
        return exception == null;
    }

    public boolean isFailed() {
        return exception != null;
    }

    public Throwable getException() {
        return exception;
    }
}
