package com.selnevia.crma.util;

import okhttp3.CookieJar;

/**
 * Cookie jar that can also drop all cookies or only session ones.
 */
public interface ClearableCookieJar extends CookieJar {

/**
 * Clears all stored Cookies
 */
void clear();

/**
 * Clears Session Cookies (Cookies with no expiration date)
 */
void clearSession();
}
