package com.milatro.exception;

/**
 * An error reported to a listener: a code and a message.
 */
public class MilatroError {
    private int code;
    private String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public MilatroError(String message) {
        this(-1, message);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
