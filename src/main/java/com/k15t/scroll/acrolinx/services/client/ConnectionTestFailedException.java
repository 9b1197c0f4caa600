/*
 * Checked failure of a connection test that keeps the underlying cause.
 */
package com.k15t.scroll.acrolinx.services.client;

public class ConnectionTestFailedException extends Exception {

    public ConnectionTestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
