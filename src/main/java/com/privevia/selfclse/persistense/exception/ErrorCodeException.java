package com.privevia.selfclse.persistense.exception;

/** Error reported by a called system. */
public class ErrorCodeException extends Exception {

    public ErrorCodeException(String message) {
        super(message);
    }
}
