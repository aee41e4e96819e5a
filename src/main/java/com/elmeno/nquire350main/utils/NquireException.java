/*
 * Checked exception carrying only a detail message, passed to Exception's constructor.
 */
package com.elmeno.nquire350main.utils;

public class NquireException extends Exception {
    public NquireException(String detail) {
        super(detail);
    }
}
