package com.syterio.aiotcore;

/**
 * Thrown by the aiotcore classes with the native library's error code and text.
 */
public class AiotException extends Exception {

    private final int errCode;

    public AiotException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + errCode + "): " + getMessage();
    }
}
