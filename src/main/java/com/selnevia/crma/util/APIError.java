/*
 * Read-only holder for an error status code and message; the class declares no setters.
 */
package com.selnevia.crma.util;

public class APIError {

  private int statusCode;
  private String message;

  public APIError() {
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getMessage() {
    return message;
  }
}
