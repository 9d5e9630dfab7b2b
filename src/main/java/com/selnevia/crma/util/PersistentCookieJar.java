/*
 * Serves OkHttp's cookie callbacks from a CookieCache and copies every change into a
 * CookiePersistor. The constructor seeds the cache from the persistor, and responses add their
 * cookies to both stores. Requests get the cache's matching unexpired cookies, while expired ones
 * are pruned from both. Every method is synchronized on the jar, so these calls never iterate and
 * change the cache at the same time.
 */
package com.selnevia.crma.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookie jar backed by an in-memory cache and a persistor, so cookies survive a restart.
 */
public class PersistentCookieJar implements ClearableCookieJar {

    private CookieCache cache;
    private CookiePersistor persistor;

    public PersistentCookieJar(CookieCache cache, CookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
        this.cache.addAll(persistor.loadAll());
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cache.addAll(cookies);
        persistor.saveAll(cookies);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> expired = new ArrayList<>();
        List<Cookie> valid = new ArrayList<>();
        for (Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            // Expiry is checked before matching, so an expired cookie is dropped even when this
            // request's URL would not use it.
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                expired.add(cookie);
                it.remove();
            } else if (cookie.matches(url)) {
                valid.add(cookie);
            }
        }
        persistor.removeAll(expired);
        return valid;
    }

    @Override
    public synchronized void clearSession() {
        List<Cookie> session = new ArrayList<>();
        for (Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            // Session cookies are the non-persistent ones; persistent cookies stay in both stores.
            if (!cookie.persistent()) {
                session.add(cookie);
                it.remove();
            }
        }
        persistor.removeAll(session);
    }

    @Override
    public synchronized void clear() {
        cache.clear();
        persistor.clear();
    }
}
