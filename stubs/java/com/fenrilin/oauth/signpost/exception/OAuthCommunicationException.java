// Stand-in for oauth.signpost.exception.OAuthCommunicationException of the oauth-signpost library,
// as repackaged by the share library under com.fenrilin.oauth.signpost: the service could not be
// reached or answered with an error.
package com.fenrilin.oauth.signpost.exception;

public class OAuthCommunicationException extends OAuthException {

  private static final long serialVersionUID = 1L;

  public OAuthCommunicationException(String message) {
    super(message);
  }
}
