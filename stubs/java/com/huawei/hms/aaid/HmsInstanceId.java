// Stand-in for Huawei Mobile Services' HmsInstanceId (not served by any registry here): only the
// members this library calls. Tokens are derived from the package, app id and scope plus a random
// salt, kept in shared preferences until deleted.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class HmsInstanceId {
    private static final String PREFS = "com.huawei.hms.aaid.tokens";
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new HmsInstanceId(app != null ? app : context);
    }

    /**
     * Makes the token locally as the SHA-256 hex of the package name, the appId/scope key and a
     * random UUID, kept in private shared preferences until deleteToken, whereas HMS requests the
     * token from HMS Core and may throw ApiException.
     */
    public String getToken(String appId, String scope) {
        String key = key(appId, scope);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(key, null);
        if (token == null) {
            token = sha256(context.getPackageName() + "|" + key + "|" + UUID.randomUUID());
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }

    public void deleteToken(String appId, String scope) {
        String key = key(appId, scope);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    private static String key(String appId, String scope) {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("appId is empty");
        }
        return appId + "/" + scope;
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
