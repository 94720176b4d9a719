// Stand-in for oauth.signpost.basic.DefaultOAuthProvider of the oauth-signpost library, as
// repackaged by the share library under com.fenrilin.oauth.signpost. The real class fetches the
// OAuth 1.0a request and access tokens from the service's token URLs; the services the library
// signs in to cannot be reached from this build, so both calls throw
// OAuthCommunicationException and the library reports a verify error.
package com.fenrilin.oauth.signpost.basic;

import com.fenrilin.oauth.signpost.exception.OAuthCommunicationException;
import com.fenrilin.oauth.signpost.exception.OAuthException;

public class DefaultOAuthProvider {

  private String requestTokenEndpointUrl;

  private String accessTokenEndpointUrl;

  public DefaultOAuthProvider(String requestTokenEndpointUrl, String accessTokenEndpointUrl,
      String authorizationWebsiteUrl) {
    this.requestTokenEndpointUrl = requestTokenEndpointUrl;
    this.accessTokenEndpointUrl = accessTokenEndpointUrl;
  }

  /**
   * Would set the request token on the consumer and return the authorization URL.
   */
  public String retrieveRequestToken(DefaultOAuthConsumer consumer, String callbackUrl) throws OAuthException {
    throw new OAuthCommunicationException("cannot be reached: " + requestTokenEndpointUrl);
  }

  /**
   * Would set the access token on the consumer.
   */
  public void retrieveAccessToken(DefaultOAuthConsumer consumer, String oauthVerifier) throws OAuthException {
    throw new OAuthCommunicationException("cannot be reached: " + accessTokenEndpointUrl);
  }
}
