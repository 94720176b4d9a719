package com.fenrilin.api.sina.connect;

/**
 * This class represents the request token. This class extends {@link Token} and
 * doesn't add anything new to it. it exists so that code using the library can
 * be strongly typed (this prevents mistakes like passing an access token to
 * methods that require a request token)
 * 
 */
public class RequestToken extends Token {

    /**
     * Adds no fields; the response string is handed to the Token constructor unchanged.
     */
    public RequestToken(String response) {
        super(response);
    }

}
