/*
 * OAuthException subtype that only passes a message to its parent.
 */
package com.fenrilin.oauth.signpost.exception;

public class OAuthExpectationFailedException extends OAuthException {

  public OAuthExpectationFailedException(String message) {
    super(message);
  }
}
