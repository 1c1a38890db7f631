package com.jallador.foursquare;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequest;

import java.io.IOException;

/**
 * Access method that uses the OAuth 2.0 access token as a query parameter named {@code"oauth_token"}.
 */
public final class FoursquareQueryParameterAccessMethod implements Credential.AccessMethod {

    /**
     * Name of the query parameter used to send the OAuth 2.0 access token.
     */
    private static final String PARAM_NAME = "oauth_token";

    /**
     * Singleton access method.
     */
    private static final FoursquareQueryParameterAccessMethod instance =
            new FoursquareQueryParameterAccessMethod();

    /**
     * Non-instantiable: use {@link #getInstance()}.
     */
    private FoursquareQueryParameterAccessMethod() {
    }

    /**
     * Returns the single instance of this access method.
     */
    public static FoursquareQueryParameterAccessMethod getInstance() {
        // The method keeps no state, so one shared instance serves every credential.
        return instance;
    }

    @Override
    public void intercept(HttpRequest request, String accessToken) throws IOException {
        // The token is sent in the URL query. Setting it replaces any oauth_token value already on
        // the URL rather than adding a second one.
        request.getUrl().set(PARAM_NAME, accessToken);
    }

    @Override
    public String getAccessTokenFromRequest(HttpRequest request) {
        // Returns null when the request URL has no oauth_token parameter.
        Object tokenObject = request.getUrl().get(PARAM_NAME);
        return tokenObject == null ? null : tokenObject.toString();
    }

}
