// Stands in for the Newland card-reader SDK (ME30/ME11): no card came before the timeout.
package com.newland.mtype;

public class ProcessTimeoutException extends RuntimeException {
    public ProcessTimeoutException(String message) {
        super(message);
    }
}
