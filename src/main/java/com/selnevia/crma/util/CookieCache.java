package com.selnevia.crma.util;

import java.util.Collection;

import okhttp3.Cookie;

/**
 * This is a temporary cookie store that exists only in memory. It is used to keep a programmatic view of the cookies
 * that is synced with the values in SharedPreferences (the persistor) which can be restored when a session is resumed
 * (if the cookies are still non-expired)
 */
public interface CookieCache extends Iterable<Cookie> {

/**
 * Add multiple cookies to the cache
 *
 * @param cookies a Collection of cookies to add to the cache
 */
void addAll(Collection<Cookie> cookies);

/**
 * clear all cookies from the cache
 */
void clear();
}
