package com.milatro.exception;

/**
 * Thrown when a call is made on an object that is not ready for it.
 */
public class MilatroException extends RuntimeException {
    public MilatroException(String message) {
        super(message);
    }
}
