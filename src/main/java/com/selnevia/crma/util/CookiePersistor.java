package com.selnevia.crma.util;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

/**
 * Storage for cookies that outlives the in-memory cache.
 */
public interface CookiePersistor {

/**
 * loads all persisted cookies into memory.
 *
 * @return A list of all loaded cookies that have not yet expired
 */
List<Cookie> loadAll();

/**
 * Persists the provided cookies. If the cookie is persistent, persist it to shared prefs so it can be reloaded if the
 * user restarts the app without clearing their session.
 *
 * @param cookies cookies to be persisted, possibly including non-persistent cookies
 */
void saveAll(Collection<Cookie> cookies);

/**
 * Removes the provided cookies from persistence layer.
 *
 * @param cookies cookies to remove from the persistence layer
 */
void removeAll(Collection<Cookie> cookies);

/**
 * Clear all data from the persistence layer.
 */
void clear();
}
