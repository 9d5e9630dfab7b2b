/*
 * Wraps an OkHttp Cookie so that equals and hashCode depend on its identity only: name, domain,
 * path, and the secure and host-only flags. Value and expiry are ignored, so a newer cookie equals
 * the older one it replaces and takes its place in a set.
 */
package com.selnevia.crma.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

class IdentifiableCookie
{    
    private Cookie cookie;

    /**
     * Wraps each cookie in iteration order, sizing the list to the input.
     */
    static List<IdentifiableCookie> decorateAll(Collection<Cookie> cookies) {
        List<IdentifiableCookie> identifiableCookies = new ArrayList<>(cookies.size());
        for (Cookie cookie : cookies) {
            identifiableCookies.add(new IdentifiableCookie(cookie));
        }
        return identifiableCookies;
    }

    IdentifiableCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    Cookie getCookie() {
        return cookie;
    }

    /**
     * Any object that is not an IdentifiableCookie, including null, is unequal.
     */
    @Override public boolean equals(Object other) {
        if (!(other instanceof IdentifiableCookie)) return false;
        IdentifiableCookie otherCookie = (IdentifiableCookie) other;
        return otherCookie.cookie.name().equals(cookie.name())
                && otherCookie.cookie.domain().equals(cookie.domain())
                && otherCookie.cookie.path().equals(cookie.path())
                && otherCookie.cookie.secure() == cookie.secure()
                && otherCookie.cookie.hostOnly() == cookie.hostOnly();
    }

    /**
     * Hashes the same five fields that equals compares, so equal wrappers always hash alike. The
     * 17 and 31 form a standard multiplicative combination, with each boolean mapped to 0 or 1.
     */
    @Override public int hashCode() {
        int hash = 17;
        hash = 31 * hash + cookie.name().hashCode();
        hash = 31 * hash + cookie.domain().hashCode();
        hash = 31 * hash + cookie.path().hashCode();
        hash = 31 * hash + (cookie.secure() ? 0 : 1);
        hash = 31 * hash + (cookie.hostOnly() ? 0 : 1);
        return hash;
    }
}
