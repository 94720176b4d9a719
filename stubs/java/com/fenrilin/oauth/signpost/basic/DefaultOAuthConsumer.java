// Stand-in for oauth.signpost.basic.DefaultOAuthConsumer of the oauth-signpost library, as
// repackaged by the share library under com.fenrilin.oauth.signpost: holds the consumer key and
// secret and the token pair, and signs an HttpURLConnection with an OAuth 1.0a HMAC-SHA1
// Authorization header (done for real with the JDK; parameters must be in the URL's query).
package com.fenrilin.oauth.signpost.basic;

import com.fenrilin.oauth.signpost.exception.OAuthException;
import com.fenrilin.oauth.signpost.exception.OAuthExpectationFailedException;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DefaultOAuthConsumer {

  private String consumerKey;

  private String consumerSecret;

  private String token;

  private String tokenSecret;

  public DefaultOAuthConsumer(String consumerKey, String consumerSecret) {
    this.consumerKey = consumerKey;
    this.consumerSecret = consumerSecret;
  }

  public void setTokenWithSecret(String token, String tokenSecret) {
    this.token = token;
    this.tokenSecret = tokenSecret;
  }

  public String getToken() {
    return token;
  }

  public String getTokenSecret() {
    return tokenSecret;
  }

  public void sign(HttpURLConnection request) throws OAuthException {
    try {
      TreeMap<String, String> oauth = new TreeMap<String, String>();
      oauth.put("oauth_consumer_key", consumerKey);
      oauth.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
      oauth.put("oauth_signature_method", "HMAC-SHA1");
      oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
      if (token != null) {
        oauth.put("oauth_token", token);
      }
      oauth.put("oauth_version", "1.0");

      URL url = request.getURL();
      TreeMap<String, String> all = new TreeMap<String, String>();
      for (Map.Entry<String, String> e : oauth.entrySet()) {
        all.put(encode(e.getKey()), encode(e.getValue()));
      }
      if (url.getQuery() != null) {
        for (String pair : url.getQuery().split("&")) {
          int eq = pair.indexOf('=');
          String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
          String v = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8");
          all.put(encode(k), encode(v));
        }
      }
      StringBuilder normalized = new StringBuilder();
      for (Map.Entry<String, String> e : all.entrySet()) {
        if (normalized.length() > 0) {
          normalized.append('&');
        }
        normalized.append(e.getKey()).append('=').append(e.getValue());
      }
      String baseUrl = url.getProtocol() + "://" + url.getHost() + (url.getPort() < 0 ? "" : ":" + url.getPort())
          + url.getPath();
      String base = request.getRequestMethod() + "&" + encode(baseUrl) + "&" + encode(normalized.toString());
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
      oauth.put("oauth_signature", Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8"))));

      StringBuilder header = new StringBuilder("OAuth ");
      for (Map.Entry<String, String> e : oauth.entrySet()) {
        if (header.length() > 6) {
          header.append(", ");
        }
        header.append(encode(e.getKey())).append("=\"").append(encode(e.getValue())).append('"');
      }
      request.setRequestProperty("Authorization", header.toString());
    } catch (UnsupportedEncodingException e) {
      throw new OAuthExpectationFailedException(e.getMessage());
    } catch (GeneralSecurityException e) {
      throw new OAuthExpectationFailedException(e.getMessage());
    }
  }

  private static String encode(String s) throws UnsupportedEncodingException {
    return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
  }
}
