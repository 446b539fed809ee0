/*
 * Checked exception that carries only a message string.
 */
package com.solnetix.builder.com;

public class ErrorException extends Exception {
    public ErrorException(String msg) {
        super(msg);
    }
}
