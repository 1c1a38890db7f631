package com.jallador.RPM2;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.jallador.helper.Constants;
import com.jallador.helper.OAuth2Helper;

import java.io.IOException;

/**
 * Signs the user in for an access token. Returns RESULT_OK at once when a credential is already
 * stored; otherwise shows the authorization page, takes the code from the redirect to the redirect
 * URI and exchanges it for a token off the main thread. RESULT_OK when the token is stored,
 * RESULT_CANCELED on failure or back (the default result).
 */
public class OAuthAccessTokenActivity extends AppCompatActivity {

    private OAuth2Helper oAuth2Helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same preferences the dashboards give their helper.
        oAuth2Helper = new OAuth2Helper(PreferenceManager.getDefaultSharedPreferences(this));

        try {
            if (oAuth2Helper.loadCredential() != null) {
                setResult(RESULT_OK);
                finish();
                return;
            }
        } catch (IOException e) {
            Log.e(Constants.TAG, "Could not load credential", e);
        }

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRedirect(url);
            }
        });
        setContentView(webView);
        webView.loadUrl(oAuth2Helper.getAuthorizationUrl());
    }

    /** Returns true when url is the redirect URI, after starting the exchange or cancelling. */
    private boolean handleRedirect(String url) {
        if (!url.startsWith(Constants.OAUTH2PARAMS.getRederictUri())) {
            return false;
        }
        String code = Uri.parse(url).getQueryParameter("code");
        if (code == null) {
            // e.g. error=access_denied
            setResult(RESULT_CANCELED);
            finish();
        } else {
            new TokenExchange(code).execute();
        }
        return true;
    }

    private class TokenExchange extends AsyncTask<Void, Void, Boolean> {

        private final String code;

        TokenExchange(String code) {
            this.code = code;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                oAuth2Helper.retrieveAndStoreAccessToken(code);
                return true;
            } catch (Exception e) {
                Log.e(Constants.TAG, "Token exchange failed", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            setResult(ok ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }
}
