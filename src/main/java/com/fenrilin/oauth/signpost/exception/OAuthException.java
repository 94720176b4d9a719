package com.fenrilin.oauth.signpost.exception;

/**
 * Base of the OAuth errors.
 */
public abstract class OAuthException extends Exception {

  private static final long serialVersionUID = 1L;

  public OAuthException(String message) {
    super(message);
  }
}
