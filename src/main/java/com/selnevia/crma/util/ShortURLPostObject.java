package com.selnevia.crma.util;

/**
 * Request body for the Google URL shortener: the long URL to shorten.
 */
public class ShortURLPostObject {

    /**
     * Sent as the "longUrl" field of the request body.
     */
    public String longUrl;

    public ShortURLPostObject(String longUrl) {
        this.longUrl = longUrl;
    }
}
