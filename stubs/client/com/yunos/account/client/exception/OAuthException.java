/*
 * Replacement for the account client library's exception: an API call that could not be made.
 */
package com.yunos.account.client.exception;

public class OAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public OAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
