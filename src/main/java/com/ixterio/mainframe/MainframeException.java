package com.ixterio.mainframe;

/**
 * Unchecked failure of a mainframe operation: connection, TLS, dataset, job or unload.
 */
public class MainframeException extends RuntimeException {

    public MainframeException(String message) {
        super(message);
    }

    public MainframeException(String message, Throwable cause) {
        super(message, cause);
    }
}
