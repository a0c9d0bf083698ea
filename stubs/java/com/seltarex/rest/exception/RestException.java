/*
 * Replacement for the maker's own REST library, which is not served anywhere: written from this
 * project's callers, with only the members they call.
 */
package com.seltarex.rest.exception;

public class RestException extends Exception {

    private static final long serialVersionUID = -2520163592458460011L;

    public RestException(String message) {
        super(message);
    }
}
