package com.jallador.helper;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.DataStore;
import com.jallador.store.SharedPreferencesCredentialStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the OAuth 2.0 authorization-code flow with the settings in Oauth2Params. Credentials are
 * kept in SharedPreferences, keyed by the configured user id.
 */
public class OAuth2Helper {

    /**
     * Shared by all helper instances and used for both the token flow and the API calls.
     */
    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();


    private static final JsonFactory JSON_FACTORY = new JacksonFactory();


    private static final String ACCESS_TOKEN = "_access_token";
    private static final String REFRESH_TOKEN = "_refresh_token";
    private static final String EXPIRES_IN = "_expires_in";
    private static final String SCOPE = "_scope";


    private final SharedPreferencesCredentialStore credentialStore;


    private AuthorizationCodeFlow flow;


    private Oauth2Params oauth2Params;

    private static DataStore<StoredCredential> DATA_STORE = null;

    /**
     * Constructor used to initialise helper using default credentials found in Constants class
     *
     * @param sharedPreferences Shared Preferences to store Credential information
     */
    public OAuth2Helper(final SharedPreferences sharedPreferences) {
        this(sharedPreferences, Constants.OAUTH2PARAMS);
    }

    /**
     * Constructor used to initiate Oauth2Helper correctly with params defined
     *
     * @param sharedPreferences Shared Preferences to store Credential information
     * @param oauth2Params      Class holding all necessary credential information for
     *                          the Oauth2
     */
    public OAuth2Helper(final SharedPreferences sharedPreferences, Oauth2Params oauth2Params) {
        credentialStore = new SharedPreferencesCredentialStore(sharedPreferences);

        this.oauth2Params = oauth2Params;

        // The credential store given to the flow is the same one clearCredentials deletes from.
        // This is why a credential saved by retrieveAndStoreAccessToken is what loadCredential
        // returns later.
        flow =
                new AuthorizationCodeFlow.Builder(this.oauth2Params.getAccessMethod(), HTTP_TRANSPORT, JSON_FACTORY,
                        new GenericUrl(this.oauth2Params.getTokenServerUrl()), new ClientParametersAuthentication(this.oauth2Params.getClientId(),
                        this.oauth2Params.getClientSecret()), this.oauth2Params.getClientId(), this.oauth2Params.getAuthorizationServerEncodedUrl())
                        .setCredentialStore(credentialStore).build();
    }

    /**
     * Returns The Authorization URL
     *
     * @return url login to for User to retrieve code
     */
    public String getAuthorizationUrl() {
        // The scope setting is one comma-separated string and is split into a list before it is
        // sent.
        return flow
                .newAuthorizationUrl()
                .setRedirectUri(oauth2Params.getRederictUri())
                .setScopes(convertScopesToList(oauth2Params.getScope())).build();
    }

    /*
     * Retrieve the access token from Oauth
     *
     * @param code
     *      Code result from authentication login
     *
     * @throws IOException Thrown when error occured while retrieving the Oauth Token response
     */
    public void retrieveAndStoreAccessToken(final String code) throws IOException {

        Log.i(Constants.TAG, "retrieveAndStoreAccessToken for code " + code);

        // Retrieve the token from the API
        final TokenResponse tokenResponse =
                flow.newTokenRequest(code).setScopes(convertScopesToList(oauth2Params.getScope()))
                        .setRedirectUri(oauth2Params.getRederictUri()).execute();

        // Only whether each token exists is logged, never its value.
        Log.i(Constants.TAG, "Found tokenResponse :");
        Log.i(Constants.TAG, "Access Token : " + (tokenResponse.getAccessToken() != null ? "<redacted>" : null));
        Log.i(Constants.TAG, "Refresh Token : " + (tokenResponse.getRefreshToken() != null ? "<redacted>" : null));

        // Store the credential in the SharedPreferences
        flow.createAndStoreCredential(tokenResponse, oauth2Params.getUserId());
    }

    /*
     * Executes a GET Api Call
     *
     * @return the API response body
     *
     * @throws IOException Thrown when error occured while retrieving the Api response
     */
    public String executeApiCall() throws IOException {
        Log.i(Constants.TAG, "Executing API call at url " + oauth2Params.getApiUrl());

        return HTTP_TRANSPORT
                .createRequestFactory(loadCredential())
                .buildGetRequest(new GenericUrl(oauth2Params.getApiUrl())).execute()
                .parseAsString();
    }

    /**
     * Reads the file at filePath whole and base64-encodes it. It then POSTs JSON {Filename,
     * UploadClient, Data} to the API url with a bearer token and returns the response body as
     * text.
     */
    public String executeApiPostCall(final String filePath) throws IOException {
        String filename = new File(filePath).getName();
        byte[] file = this.convertFileToBytes(filePath);
        // Base64.DEFAULT wraps its output with newlines. These travel inside the JSON string as
        // escaped \n sequences.
        String base64EncodedFile = Base64.encodeToString(file, Base64.DEFAULT);
        JSONObject json = new JSONObject();
        try {
            json.put("Filename", filename);
            json.put("UploadClient", "RPM2");
            json.put("Data", base64EncodedFile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonHttpContent content = new JsonHttpContent(new JacksonFactory(), json);
        Log.i("Captain's Log", "JSON: " + content.getData().toString());

        // This request is used only to produce the URL. The upload itself goes through
        // HttpURLConnection below.
        HttpRequest httpPost = HTTP_TRANSPORT.createRequestFactory(loadCredential()).buildRequest("POST", new GenericUrl(oauth2Params.getApiUrl()), content);
        httpPost.setContent(content);

        GenericUrl url = httpPost.getUrl();
        Log.i("Captain's Log", "URL: " + url.toString());

        URL mUrl = new URL(url.toString());
        String body = json.toString();

        HttpURLConnection urlConnection = (HttpURLConnection) mUrl.openConnection();
        // The read timeout is 30 s and the connect timeout is 45 s.
        urlConnection.setReadTimeout(30000);
        urlConnection.setConnectTimeout(45000);
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoInput(true);

        urlConnection.setDoOutput(true);
        // Fixed-length mode needs the exact byte count of what is written below. Both use UTF-8,
        // because that is the default charset on Android.
        urlConnection.setFixedLengthStreamingMode(body.getBytes().length);

        // flow.loadCredential returns null when nothing is stored for the user id. In that case
        // the header line below throws.
        Credential cred = loadCredential();

        urlConnection.setRequestProperty("Authorization", "Bearer " + cred.getAccessToken());
        urlConnection.setRequestProperty("Accept-Encoding", "gzip");
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");

        //Connect to the server
        urlConnection.connect();

        //write content to outputStream
        OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
        byte[] bodyBytes = body.getBytes("UTF8");
        outputStream.write(bodyBytes);
        outputStream.flush();

        //Get the result; Accept-Encoding is set by hand above, so a gzip body is unpacked here
        InputStream inputStream = new BufferedInputStream("gzip".equals(urlConnection.getContentEncoding())
                ? new GZIPInputStream(urlConnection.getInputStream()) : urlConnection.getInputStream());
        // getInputStream above throws IOException for an HTTP error status, so only a successful
        // body reaches this loop. The body is read 1024 bytes at a time and appended as text.
        byte[] contents = new byte[1024];
        String result = "";

        int bytesRead;
        while ((bytesRead = inputStream.read(contents)) != -1) {
            result += new String(contents, 0, bytesRead);
        }

        //Close connections
        outputStream.close();
        inputStream.close();
        urlConnection.disconnect();
        Log.i("Captain's Log", "We're about to get out of the function");
        return result;
    }

    /**
     * Returns a Credential
     *
     * @return the credential
     * @throws IOException if a problem occurred while retrieving the Credential
     */
    public Credential loadCredential() throws IOException {
        // Returns null if no credential has been stored for this user id.
        return flow.loadCredential(oauth2Params.getUserId());
    }

    /**
     * Clear the stored Credential
     */
    public void clearCredentials() throws IOException {
        // Removes only the credential for the configured user id.
        credentialStore.delete(oauth2Params.getUserId(), null);
    }

    /**
     * Convert String scopes into a list of scope
     *
     * @return a list of scope
     */
    private Collection<String> convertScopesToList(final String scopes) {
        // The split keeps whitespace, so "read, write" gives ["read", " write"]. An empty string
        // gives one empty scope, [""].
        final String[] scopesArray = scopes.split(",");
        final List<String> scopesList = new ArrayList<String>();
        Collections.addAll(scopesList, scopesArray);

        return scopesList;
    }

    /**
     * Converts a file into a byte[].
     *
     * @param filePath		Path of the file to convert into byte[]
     * @return				The corresponding byte[]
     */
    private byte[] convertFileToBytes(final String filePath) throws IOException {
        File file = new File(filePath);
        // The buffer is sized from the file length. A missing or unreadable file throws after
        // the printed exception, so nothing is uploaded. Lengths above Integer.MAX_VALUE do not
        // fit the int cast.
        byte[] b = new byte[(int) file.length()];
        try {
            BufferedInputStream reader = new BufferedInputStream(new FileInputStream(file));
            reader.read(b, 0, b.length);
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return b;
    }

}
