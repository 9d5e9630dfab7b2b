package com.selnevia.crma.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of the Subscription GET: the account's order id and its purchase and expiration dates.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionInfo {

    public boolean success;
    public int code;
    /**
     * May be null; unknown fields are ignored, so extra fields from the service do not break
     * parsing.
     */
    public Data data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        public String orderId;
        /**
         * Dates stay as the service's strings and are parsed where used.
         */
        public String purchaseDate;
        public String expirationDate;
    }
}
