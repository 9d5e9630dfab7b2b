/*
 * Envelope for a JSON response mapped with Jackson, with unknown properties ignored at both
 * levels. It holds a success flag and code, an untyped data payload and a nested error block.
 */
package com.selnevia.crma.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiResponse {

    public boolean success;
    public int code;

    public Object data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public class ApiError {
        public String exception_message;
        public String exception_tye;
        public String message;
        public String stacktrace;
    }

    public ApiError error;
}
