package com.jallador.helper;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;

/**
 * OAuth 2.0 settings read by OAuth2Helper.
 * <p>
 * The sign-in and API addresses can be moved with Java system properties (runs and tests point
 * them at this machine):
 * <ul>
 *     <li><b>rpm2.oauth.server</b> - base of the authorize and token URLs,
 *     default https://oauth.trainingpeaks.com</li>
 *     <li><b>rpm2.api.server</b> - base of the upload URL, default https://api.trainingpeaks.com</li>
 * </ul>
 * The authorize and token addresses are read when OAuth2Helper is constructed, the API address at
 * each call.
 */
public enum Oauth2Params {

    // The client id and secret are placeholders, to be replaced by the keys registered for the
    // app; the redirect URI must be the one registered with them.
    TRANINGPEAKS_OAUTH2("https://oauth.trainingpeaks.com", "https://api.trainingpeaks.com",
            "/oauth/authorize", "/oauth/token", "/v1/file",
            "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "file:write",
            "http://localhost/oauth/callback", "trainingpeaks_user",
            BearerToken.authorizationHeaderAccessMethod());

    private final String oauthServer;
    private final String apiServer;
    private final String authorizationPath;
    private final String tokenPath;
    private final String apiPath;
    private final String clientId;
    private final String clientSecret;
    private final String scope;
    private final String rederictUri;
    private final String userId;
    private final Credential.AccessMethod accessMethod;

    Oauth2Params(String oauthServer, String apiServer, String authorizationPath, String tokenPath,
                 String apiPath, String clientId, String clientSecret, String scope,
                 String rederictUri, String userId, Credential.AccessMethod accessMethod) {
        this.oauthServer = oauthServer;
        this.apiServer = apiServer;
        this.authorizationPath = authorizationPath;
        this.tokenPath = tokenPath;
        this.apiPath = apiPath;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scope = scope;
        this.rederictUri = rederictUri;
        this.userId = userId;
        this.accessMethod = accessMethod;
    }

    public Credential.AccessMethod getAccessMethod() {
        return accessMethod;
    }

    public String getAuthorizationServerEncodedUrl() {
        return System.getProperty("rpm2.oauth.server", oauthServer) + authorizationPath;
    }

    public String getTokenServerUrl() {
        return System.getProperty("rpm2.oauth.server", oauthServer) + tokenPath;
    }

    public String getApiUrl() {
        return System.getProperty("rpm2.api.server", apiServer) + apiPath;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    /** Comma-separated scopes. */
    public String getScope() {
        return scope;
    }

    public String getRederictUri() {
        return rederictUri;
    }

    /** Key under which the credential is stored. */
    public String getUserId() {
        return userId;
    }
}
