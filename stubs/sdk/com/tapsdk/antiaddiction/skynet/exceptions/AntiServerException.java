/* Stand-in for the anti-addiction kit's AntiServerException: a server error with its HTTP-like status code. */
package com.tapsdk.antiaddiction.skynet.exceptions;

public class AntiServerException extends Exception {
    public int statusCode;

    public AntiServerException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
