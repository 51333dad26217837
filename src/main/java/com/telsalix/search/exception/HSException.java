/*
 * Holds a service error whose message is turned into readable text when the exception is built.
 * The check method turns an HTTP response into either a normal return or a thrown exception chosen
 * by its status code.
 */
package com.telsalix.search.exception;

import kong.unirest.HttpResponse;

/**
 * HS general exception with most common exceptions
 */
public class HSException extends Exception {

    public HSException(final String message) {
        // Message.decode returns text without the "hs." prefix as given; a key such as
        // "hs.error^detail" becomes the English format for hs.error with "detail" filled in.
        super(Message.decode(message));
    }

    public HSException(final Exception e) {
        // Any other exception becomes the generic hs.error message with its localized text as the
        // only parameter.
        this("hs.error^" + e.getLocalizedMessage());
    }

    public static void check(final HttpResponse<?> response) throws HSException {
        String cause = response.getBody().toString();
        // Only 200, 201 and 202 count as success; any other status, such as 404 or 500, falls to
        // the generic error.
        switch (response.getStatus()) {
            case 200:
            case 201:
            case 202:
                return;
            case 400:
                throw new HSRequestException("hs.badRequest^" + cause);
            case 401:
                throw new HSUnauthorized("hs.unauthorized^" + cause);
            default:
                throw new HSException("hs.error^" + cause);
        }
    }
}
