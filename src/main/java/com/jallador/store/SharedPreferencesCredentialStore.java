package com.jallador.store;

import android.content.SharedPreferences;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;

/**
 * Keeps OAuth 2.0 credentials in SharedPreferences, under keys made of the user id and a suffix.
 * A Credential carries no scope, so nothing is kept under a scope key.
 */
public class SharedPreferencesCredentialStore implements CredentialStore {

    private static final String ACCESS_TOKEN = "_access_token";
    private static final String REFRESH_TOKEN = "_refresh_token";
    // Holds the absolute expiry time in milliseconds, not the relative expires_in seconds, so a
    // loaded credential keeps its original expiry.
    private static final String EXPIRES_IN = "_expires_in";

    private final SharedPreferences prefs;

    public SharedPreferencesCredentialStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Returns false, leaving the credential untouched, when no token is stored for the user. */
    @Override
    public boolean load(String userId, Credential credential) {
        String accessToken = prefs.getString(userId + ACCESS_TOKEN, null);
        String refreshToken = prefs.getString(userId + REFRESH_TOKEN, null);
        if (accessToken == null && refreshToken == null) {
            return false;
        }
        credential.setAccessToken(accessToken);
        credential.setRefreshToken(refreshToken);
        if (prefs.contains(userId + EXPIRES_IN)) {
            credential.setExpirationTimeMilliseconds(prefs.getLong(userId + EXPIRES_IN, 0));
        }
        return true;
    }

    @Override
    public void store(String userId, Credential credential) {
        SharedPreferences.Editor editor = prefs.edit();
        // A null value removes the key.
        editor.putString(userId + ACCESS_TOKEN, credential.getAccessToken());
        editor.putString(userId + REFRESH_TOKEN, credential.getRefreshToken());
        Long expires = credential.getExpirationTimeMilliseconds();
        if (expires != null) {
            editor.putLong(userId + EXPIRES_IN, expires);
        } else {
            editor.remove(userId + EXPIRES_IN);
        }
        editor.commit();
    }

    /** The credential may be null: only the user id is used. */
    @Override
    public void delete(String userId, Credential credential) {
        prefs.edit()
                .remove(userId + ACCESS_TOKEN)
                .remove(userId + REFRESH_TOKEN)
                .remove(userId + EXPIRES_IN)
                .commit();
    }
}
