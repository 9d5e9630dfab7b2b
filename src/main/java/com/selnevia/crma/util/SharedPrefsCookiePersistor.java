/*
 * Stores each cookie as its own preferences entry, keyed by scheme, domain, path and name, with
 * the cookie's string form as the value. loadAll rebuilds each cookie by parsing the value against
 * the URL taken from its key. In the same pass it removes, in one commit, the entries that fail to
 * parse or have expired. saveAll overwrites entries with the same key, so a refreshed cookie
 * replaces the old one.
 */
package com.selnevia.crma.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Keeps cookies, session ones included, in SharedPreferences as their Set-Cookie form.
 */
public class SharedPrefsCookiePersistor implements CookiePersistor {

    private final SharedPreferences sharedPreferences;

    public SharedPrefsCookiePersistor(Context context) {
        sharedPreferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    @Override
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            Cookie cookie = decode(entry.getKey(), (String) entry.getValue());
            // Entries that cannot be parsed or have expired are deleted from storage as they are
            // skipped.
            if (cookie == null || cookie.expiresAt() < System.currentTimeMillis()) {
                editor.remove(entry.getKey());
            } else {
                cookies.add(cookie);
            }
        }
        // This commit writes the deletions queued in the loop; with none, it writes nothing.
        editor.commit();
        return cookies;
    }

    @Override
    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Cookie cookie : cookies) {
            editor.putString(createCookieKey(cookie), cookie.toString());
        }
        editor.commit();
    }

    @Override
    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Cookie cookie : cookies) {
            editor.remove(createCookieKey(cookie));
        }
        editor.commit();
    }

    @Override
    public void clear() {
        sharedPreferences.edit().clear().commit();
    }

    /**
     * The key is the cookie's origin plus its name, e.g. "https://example.com/|session".
     */
    private static String createCookieKey(Cookie cookie) {
        // A secure cookie gets "https", so decode parses it against an https URL and the cookie
        // keeps its secure origin.
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    private static Cookie decode(String key, String header) {
        HttpUrl url = HttpUrl.parse(key.substring(0, key.lastIndexOf('|')));
        return url == null ? null : Cookie.parse(url, header);
    }
}
