package com.jallador.helper;

/**
 * Some constants and statics for application
 */
public class Constants {


    public static final String TAG = "AndroidOauth2";

    /**
     * Not final, so it can be reassigned at runtime. OAuth2Helper(SharedPreferences) reads it only
     * when the helper is constructed.
     */
    public static Oauth2Params OAUTH2PARAMS = Oauth2Params.TRANINGPEAKS_OAUTH2;


}
