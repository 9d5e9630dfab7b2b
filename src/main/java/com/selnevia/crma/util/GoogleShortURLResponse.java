/*
 * Holds the Jackson-mapped reply of the Google URL shortener, ignoring any fields other than the
 * short link.
 */
package com.selnevia.crma.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response object for Google URL shortener webservice.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoogleShortURLResponse
{
  /**
   * Bound to the JSON "id" field, which carries the shortened link.
   */
  @JsonProperty("id")
  private String shortURL;

  /**
   * Returns null for an empty string as well as for a missing value, so callers only need one
   * check.
   */
  public String getShortURL() {
    return (shortURL != null && !shortURL.isEmpty()) ? this.shortURL : null;
  }
}
