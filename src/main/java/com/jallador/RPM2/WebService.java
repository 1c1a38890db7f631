/*
 * Talks to the insole service over HTTP with blocking OkHttp calls and keeps what it learns in the
 * "com.jallador.RPM2" shared preferences. validateSerialNumber stores the given registration code,
 * posts it with the device serial and, on a JSON answer, saves the registration type and both
 * insoles' MAC addresses. It then has getCoefficients store six calibration coefficients for each
 * of four zones per shoe under keys built by createCoeffsKey. firmwareDownload later sends the
 * stored registration code with the current firmware version and, if the service answers with a
 * URL, fetches the firmware bytes from it. Every request's base address comes from server().
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {

    public static final MediaType TEXT
            = MediaType.parse("text/x-markdown; charset=utf-8");

    /** The insole service's address; the system property rpm2.server points runs and tests at another. */
    static String server() {
        return System.getProperty("rpm2.server", "https://insole-service.example");
    }

    /**
     * Returns 0 when the answer parses as JSON and the MACs are stored; 1 for "no data", for a
     * failed request or for any answer that is neither a known word nor valid JSON; 2 for
     * "expired"; and 3 for "no subscription". The call blocks until the service responds or the
     * request fails.
     */
    public static int validateSerialNumber(Context context, String serialNo) {
        int registration_type = 0;
        String macleft = "";
        String macright = "";

        SharedPreferences preferences = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        // The code is written before the request and read back for it, so it stays stored even
        // when validation fails, and firmwareDownload later sends whatever was saved here.
        preferences.edit().putString("com.jallador.RPM2.registrationcode", serialNo).apply();

        OkHttpClient client = new OkHttpClient();
        // The device's hardware serial is what goes out in the form field named mac.
        final String mac = Build.SERIAL;
        String postBody = String.format("sub=%s&mac=%s", preferences.getString("com.jallador.RPM2.registrationcode", ""), mac);
        Log.i("Captain's Log", "mac: " + mac);
        String resultstring = "";
        try {
            RequestBody formBody = new FormEncodingBuilder()
                    .add("sub", preferences.getString("com.jallador.RPM2.registrationcode", ""))
                    .add("mac", mac)
                    .build();

            Request request = new Request.Builder()
                    .url(server() + "/system/valid_sub_test.php")
                    .post(formBody)
                    .build();
            Response response = client.newCall(request).execute();
            // On any exception resultstring stays empty, which reaches the default branch, fails
            // JSON parsing and so makes the method return 1.
            resultstring = response.body().string();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Captain's Log", "Something went horribly wrong");
        }
        Log.i("Captain's Log", "Result: " + resultstring);

        // Lowercasing covers the whole body, JSON keys and values included, so every key read
        // below and in getCoefficients has to be matched in lowercase; MAC letters are uppercased
        // again before they are stored.
        resultstring = resultstring.trim().toLowerCase(Locale.ENGLISH);

        Log.i("Captain's Log", resultstring);

        switch (resultstring) {
            case "no data":
                return 1;
            case "expired":
                return 2;
            case "no subscription":
                return 3;
            default:
                JSONObject resultObj;
                try {
                    resultObj = new JSONObject(resultstring);
                    JSONObject baseinfoObj = resultObj.getJSONObject("base_info");
                    macleft = baseinfoObj.getString("macl");
                    macright = baseinfoObj.getString("macr");
                    // Registration type 4 is saved as soon as base_info yields both MACs, before
                    // the MAC format is checked and before any coefficients are read.
                    registration_type = 4;
                    preferences.edit().putInt("com.jallador.RPM2.registrationtype", registration_type).apply();
                    Log.i("Captain's Log", "registration type: " + registration_type);
                    // A value that splits into six colon-separated parts is kept as it is; any
                    // other is rebuilt from its first twelve characters taken in pairs, e.g.
                    // a1b2c3d4e5f6 becomes a1:b2:c3:d4:e5:f6, so such a value needs at least
                    // twelve characters.
                    if (baseinfoObj.getString("macl").split(":").length != 6) {
                        Log.i("Captain's Log", "left mac address was not in the proper format...");
                        String tempmac = "";
                        for (int i = 0; i < 12; i += 2) {
                            // Pairs starting at 0 to 8 get a trailing colon; the pair at 10 is the
                            // last and gets none, giving five colons in all.
                            if (i != 10) {
                                tempmac = String.format("%s%c%c:", tempmac, macleft.charAt(i), macleft.charAt(i + 1));
                            } else {
                                tempmac = String.format("%s%c%c", tempmac, macleft.charAt(i), macleft.charAt(i + 1));
                            }
                        }
                        macleft = tempmac;
                    }

                    if (baseinfoObj.getString("macr").split(":").length != 6) {
                        Log.i("Captain's Log", "right mac address was not in the proper format...");
                        String tempmac = "";
                        for (int i = 0; i < 12; i += 2) {
                            if (i != 10) {
                                tempmac = String.format("%s%c%c:", tempmac, macright.charAt(i), macright.charAt(i + 1));
                            } else {
                                tempmac = String.format("%s%c%c", tempmac, macright.charAt(i), macright.charAt(i + 1));
                            }
                        }
                        macright = tempmac;
                    }

                    // getCoefficients catches its own errors and records error code 13 instead, so
                    // a coefficient failure does not stop the MACs being stored or change the
                    // return value 0.
                    getCoefficients(resultObj, true, context);
                    getCoefficients(resultObj, false, context);

                    // Example: a1:b2:c3:d4:e5:f6 is stored as A1:B2:C3:D4:E5:F6.
                    preferences.edit().putString("com.jallador.RPM2.mac_left", macleft.toUpperCase(Locale.US)).apply();
                    preferences.edit().putString("com.jallador.RPM2.mac_right", macright.toUpperCase(Locale.US)).apply();

                    Log.i("Captain's Log", "new mac left: " + preferences.getString("com.jallador.RPM2.mac_left", "") + " mac right: " + preferences.getString("com.jallador.RPM2.mac_right", ""));

                    Log.i("Captain's Log", "updated macs and serial in preferences.");
                    return 0;
                } catch (JSONException e1) {
                    Log.e("Captain's Log", "JSON ERROR !!!????");
                    Log.i("Captain's Log", resultstring);
                }
                // Reached only after a JSONException, such as a body that is not JSON or one
                // lacking base_info, macl or macr; nothing past registration type 4 is stored in
                // that case.
                return 1;
        }
    }

    /**
     * parses JSON array, gets coefficient info for all a,b,c, etc. for one side and saves them to preferences
     *
     * @param resultObj Parsed JSONObject
     * @param isLeft    if this is the information for the left shoe
     */
    public static void getCoefficients(JSONObject resultObj, boolean isLeft, Context context) {
        // Each side is read from its own array, coef_info_left or coef_info_right, and both
        // branches store values in the same way, differing only in the isLeft flag passed to
        // createCoeffsKey.
        SharedPreferences preferences = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        if (isLeft) {
            try {
                JSONArray leftCoeffArray = resultObj.getJSONArray("coef_info_left");
                // Only the first four array entries are read: fewer make getJSONObject throw,
                // which the catch below handles, and any beyond four are ignored.
                for (int i = 0; i < 4; i++) {
                    JSONObject coeffObj = leftCoeffArray.getJSONObject(i);
                    // loc values f1, f2 and f3 map to zones 0, 1 and 2, and any other value, not
                    // just f4, goes to zone 3; a repeated loc overwrites the same keys. coefa to
                    // coeff become coefficient indices 0 to 5.
                    String zone = coeffObj.getString("loc");
                    if (zone.equals("f1")) {
                        // Each put is applied on its own, so values written before an error stay
                        // stored, and a missing coefficient key stops the rest of that entry and
                        // of the side.
                        preferences.edit().putFloat(createCoeffsKey(0, 0, true), (float) coeffObj.getDouble("coefa")).apply();
                        preferences.edit().putFloat(createCoeffsKey(0, 1, true), (float) coeffObj.getDouble("coefb")).apply();
                        preferences.edit().putFloat(createCoeffsKey(0, 2, true), (float) coeffObj.getDouble("coefc")).apply();
                        preferences.edit().putFloat(createCoeffsKey(0, 3, true), (float) coeffObj.getDouble("coefd")).apply();
                        preferences.edit().putFloat(createCoeffsKey(0, 4, true), (float) coeffObj.getDouble("coefe")).apply();
                        preferences.edit().putFloat(createCoeffsKey(0, 5, true), (float) coeffObj.getDouble("coeff")).apply();
                    } else if (zone.equals("f2")) {
                        preferences.edit().putFloat(createCoeffsKey(1, 0, true), (float) coeffObj.getDouble("coefa")).apply();
                        preferences.edit().putFloat(createCoeffsKey(1, 1, true), (float) coeffObj.getDouble("coefb")).apply();
                        preferences.edit().putFloat(createCoeffsKey(1, 2, true), (float) coeffObj.getDouble("coefc")).apply();
                        preferences.edit().putFloat(createCoeffsKey(1, 3, true), (float) coeffObj.getDouble("coefd")).apply();
                        preferences.edit().putFloat(createCoeffsKey(1, 4, true), (float) coeffObj.getDouble("coefe")).apply();
                        preferences.edit().putFloat(createCoeffsKey(1, 5, true), (float) coeffObj.getDouble("coeff")).apply();
                    } else if (zone.equals("f3")) {
                        preferences.edit().putFloat(createCoeffsKey(2, 0, true), (float) coeffObj.getDouble("coefa")).apply();
                        preferences.edit().putFloat(createCoeffsKey(2, 1, true), (float) coeffObj.getDouble("coefb")).apply();
                        preferences.edit().putFloat(createCoeffsKey(2, 2, true), (float) coeffObj.getDouble("coefc")).apply();
                        preferences.edit().putFloat(createCoeffsKey(2, 3, true), (float) coeffObj.getDouble("coefd")).apply();
                        preferences.edit().putFloat(createCoeffsKey(2, 4, true), (float) coeffObj.getDouble("coefe")).apply();
                        preferences.edit().putFloat(createCoeffsKey(2, 5, true), (float) coeffObj.getDouble("coeff")).apply();
                    } else {
                        preferences.edit().putFloat(createCoeffsKey(3, 0, true), (float) coeffObj.getDouble("coefa")).apply();
                        preferences.edit().putFloat(createCoeffsKey(3, 1, true), (float) coeffObj.getDouble("coefb")).apply();
                        preferences.edit().putFloat(createCoeffsKey(3, 2, true), (float) coeffObj.getDouble("coefc")).apply();
                        preferences.edit().putFloat(createCoeffsKey(3, 3, true), (float) coeffObj.getDouble("coefd")).apply();
                        preferences.edit().putFloat(createCoeffsKey(3, 4, true), (float) coeffObj.getDouble("coefe")).apply();
                        preferences.edit().putFloat(createCoeffsKey(3, 5, true), (float) coeffObj.getDouble("coeff")).apply();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Error code 13 marks a failed coefficient parse; keys already written for this
                // side are not rolled back.
                preferences.edit().putInt("com.jallador.RPM2.errorcode", 13).apply();
            }
        } else {
                try {
                    // Same zone and coefficient mapping as the left side, stored under the
                    // right-hand keys.
                    JSONArray rightCoeffArray = resultObj.getJSONArray("coef_info_right");
                    for (int i = 0; i < 4; i++) {
                        JSONObject coeffObj = rightCoeffArray.getJSONObject(i);
                        String zone = coeffObj.getString("loc");
                        if (zone.equals("f1")) {
                            preferences.edit().putFloat(createCoeffsKey(0, 0, false), (float) coeffObj.getDouble("coefa")).apply();
                            preferences.edit().putFloat(createCoeffsKey(0, 1, false), (float) coeffObj.getDouble("coefb")).apply();
                            preferences.edit().putFloat(createCoeffsKey(0, 2, false), (float) coeffObj.getDouble("coefc")).apply();
                            preferences.edit().putFloat(createCoeffsKey(0, 3, false), (float) coeffObj.getDouble("coefd")).apply();
                            preferences.edit().putFloat(createCoeffsKey(0, 4, false), (float) coeffObj.getDouble("coefe")).apply();
                            preferences.edit().putFloat(createCoeffsKey(0, 5, false), (float) coeffObj.getDouble("coeff")).apply();
                        } else if (zone.equals("f2")) {
                            preferences.edit().putFloat(createCoeffsKey(1, 0, false), (float) coeffObj.getDouble("coefa")).apply();
                            preferences.edit().putFloat(createCoeffsKey(1, 1, false), (float) coeffObj.getDouble("coefb")).apply();
                            preferences.edit().putFloat(createCoeffsKey(1, 2, false), (float) coeffObj.getDouble("coefc")).apply();
                            preferences.edit().putFloat(createCoeffsKey(1, 3, false), (float) coeffObj.getDouble("coefd")).apply();
                            preferences.edit().putFloat(createCoeffsKey(1, 4, false), (float) coeffObj.getDouble("coefe")).apply();
                            preferences.edit().putFloat(createCoeffsKey(1, 5, false), (float) coeffObj.getDouble("coeff")).apply();
                        } else if (zone.equals("f3")) {
                            preferences.edit().putFloat(createCoeffsKey(2, 0, false), (float) coeffObj.getDouble("coefa")).apply();
                            preferences.edit().putFloat(createCoeffsKey(2, 1, false), (float) coeffObj.getDouble("coefb")).apply();
                            preferences.edit().putFloat(createCoeffsKey(2, 2, false), (float) coeffObj.getDouble("coefc")).apply();
                            preferences.edit().putFloat(createCoeffsKey(2, 3, false), (float) coeffObj.getDouble("coefd")).apply();
                            preferences.edit().putFloat(createCoeffsKey(2, 4, false), (float) coeffObj.getDouble("coefe")).apply();
                            preferences.edit().putFloat(createCoeffsKey(2, 5, false), (float) coeffObj.getDouble("coeff")).apply();
                        } else {
                            preferences.edit().putFloat(createCoeffsKey(3, 0, false), (float) coeffObj.getDouble("coefa")).apply();
                            preferences.edit().putFloat(createCoeffsKey(3, 1, false), (float) coeffObj.getDouble("coefb")).apply();
                            preferences.edit().putFloat(createCoeffsKey(3, 2, false), (float) coeffObj.getDouble("coefc")).apply();
                            preferences.edit().putFloat(createCoeffsKey(3, 3, false), (float) coeffObj.getDouble("coefd")).apply();
                            preferences.edit().putFloat(createCoeffsKey(3, 4, false), (float) coeffObj.getDouble("coefe")).apply();
                            preferences.edit().putFloat(createCoeffsKey(3, 5, false), (float) coeffObj.getDouble("coeff")).apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    preferences.edit().putInt("com.jallador.RPM2.errorcode", 13).apply();
                }
            }
    }

    /**
     * builds the preferences key for one coefficient of one zone of the left or right shoe
     */
    public static String createCoeffsKey(int zone, int coefficient, boolean isLeft) {
        // Example: zone 2, coefficient 5, left gives com.jallador.RPM2.coeffs_left_2_5; neither
        // number is range-checked.
        return (isLeft ? "com.jallador.RPM2.coeffs_left_" : "com.jallador.RPM2.coeffs_right_") + zone + "_" + coefficient;
    }


    /**
     * Returns the firmware bytes, or null when the first request fails, its answer is not JSON,
     * its result is not 1, or the download answers with an error status. Both requests block the
     * calling thread.
     */
    public static byte[] firmwareDownload(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);

        OkHttpClient client = new OkHttpClient();

        String resultstring = "";
        try {
            // The registration code is the one saved by validateSerialNumber, sent empty if none
            // has been stored, and version_id carries the firmware version the insole manager
            // reports.
            RequestBody formBody = new FormEncodingBuilder()
                    .add("auth_code", "YOUR_AUTH_CODE")
                    .add("reg_code", preferences.getString("com.jallador.RPM2.registrationcode", ""))
                    .add("action", "1")
                    .add("version_id", InsoleManager.getInstance(context).getFirmwareVersion(true))
                    .build();

            Request request = new Request.Builder()
                    .url(server() + "/index.php?route=fwservice/fwservice")
                    .post(formBody)
                    .build();
            Response response = client.newCall(request).execute();
            resultstring = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Captain's Log", "Something went horribly wrong");
        }

        // A failed first request leaves resultstring empty, which makes the JSONObject constructor
        // throw and the method return null.
        JSONObject resultObj = null;
        byte[] firmwarefile = null;
        try {
            resultObj = new JSONObject(resultstring);

            if (resultObj.getInt("result") == 1) {
                Log.i("Captain's Log", "Result was 1");
                Log.i("Captain's Log", resultstring);
                // The firmware is fetched from whatever URL the service names, as a GET since the
                // builder sets no body.
                String url = resultObj.getString("url");
                Request firmwarerequest = new Request.Builder()
                        .url(url)
                        .build();

                Response firmwareresponse = client.newCall(firmwarerequest).execute();
                // An error status carries an error page, not an image: no firmware then.
                if (firmwareresponse.isSuccessful()) {
                    firmwarefile = firmwareresponse.body().bytes();
                } else {
                    // Closing the unread body releases the response's connection.
                    firmwareresponse.body().close();
                }
            }
        } catch (JSONException e1) {
            Log.e("Captain's Log", "JSON ERROR firmware !!!????");
            Log.i("Captain's Log", resultstring);
        } catch (IOException e1) {
            Log.e("Captain's Log", "IO Exception Firmware !!!????");
        }

        return firmwarefile;
    }


}
