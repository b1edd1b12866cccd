package com.solteria.carkit.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.solteria.carkit.customer.ClientVersion;
import com.solteria.carkit.customer.app.ClientBase;
import com.solteria.carkit.customer.app.TZYClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the update server, on its own thread, for an app release newer than this one.
 */
public class AppUpgrade {
    private static final String TAG = AppUpgrade.class.getSimpleName();
    /** This app's version, as MainActivity and SetActivity show it; it names the client (TZY). */
    static final String APP_VERSION = "TZY_SA_V2.4.1_B20230511_H";
    private static final Pattern DIGITS = Pattern.compile("\\d+");

    public AppUpgrade(Context context) {
    }

    public interface OnUpdateCheckListener {
        void getVersionInfo(ClientVersion clientVersion);

        void isNewestVerison();
    }

    /**
     * Returns at once; exactly one listener method is then called, on the worker thread, not the
     * UI thread.
     */
    public void VersionUpdateTask(final OnUpdateCheckListener listener) {
        new Thread("AppUpgrade") {
            @Override
            public void run() {
                // SU is tested before SD, so a version holding both gets the SU code.
                ClientBase client = new TZYClient();
                // the type code is the series the version names: SU, SA or SD
                String typeCode = APP_VERSION.contains("SU") ? client.CarDVUsbSU()
                        : APP_VERSION.contains("SD") ? client.CarDVUsbSD() : client.CarDVUsbSA();
                String answer = new WebwerviceClient().findVersion(typeCode, client.clientID(), APP_VERSION);
                Log.d(TAG, "findVersion " + typeCode + " " + client.clientID() + ": " + answer);
                // A version equal to APP_VERSION counts as newest, so the listener gets
                // isNewestVerison.
                ClientVersion version = newerVersion(answer, APP_VERSION);
                if (version != null) {
                    listener.getVersionInfo(version);
                } else {
                    listener.isNewestVerison();
                }
            }
        }.start();
    }

    /**
     * The release the server's answer names when it is newer than current; null for an empty or
     * unparsable answer, one without a version, or one not newer.
     */
    static ClientVersion newerVersion(String answer, String current) {
        if (TextUtils.isEmpty(answer)) {
            return null;
        }
        ClientVersion version;
        try {
            version = new Gson().fromJson(answer, ClientVersion.class);
        } catch (JsonParseException e) {
            Log.w(TAG, "unparsable version answer: " + answer);
            return null;
        }
        // fromJson can yield null; a version equal to current is not newer and also gives null.
        if (version == null || TextUtils.isEmpty(version.getVersion())
                || compareVersions(version.getVersion(), current) <= 0) {
            return null;
        }
        return version;
    }

    /**
     * Compares two versions by the numbers they hold, in order ("TZY_SA_V2.4.1_B20230511_H" ->
     * 2, 4, 1, 20230511); where one runs out first, the longer one is newer.
     */
    static int compareVersions(String a, String b) {
        Matcher ma = DIGITS.matcher(a);
        Matcher mb = DIGITS.matcher(b);
        // Walks both runs of digits in step and stops at the first pair that differs.
        while (true) {
            boolean hasA = ma.find();
            boolean hasB = mb.find();
            if (!hasA || !hasB) {
                // Where one runs out: "V2.4.1" beats "V2.4"; the same count with no difference
                // gives 0.
                return hasA ? 1 : (hasB ? -1 : 0);
            }
            // Leading zeros go but one digit is kept: "007" -> "7", "000" -> "0".
            String x = ma.group().replaceFirst("^0+(?=.)", "");
            String y = mb.group().replaceFirst("^0+(?=.)", "");
            // The longer run is larger, and runs of the same length compare as text. This is
            // numeric order without parsing, so long runs can't overflow: "10" vs "9" is length 2
            // > 1.
            int c = x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
    }
}
