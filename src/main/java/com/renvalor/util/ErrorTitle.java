/*
 * Lists the known error kinds, each pairing a numeric code with a short display title, alongside
 * shared constants for a fallback title and a delimiter string for use by other classes.
 */
package com.renvalor.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum ErrorTitle {
  LIMIT_EXCEEDED(401, "Limit Reached!");

  private static final Logger s_logger = LogManager.getLogger(ErrorTitle.class);

  public static final String DEFAULT_TITLE = "Error";
  public static final String DELIMITER = "_@_";

  private int errorCode;
  private String title;

  private ErrorTitle(int errorCode, String title) {
    this.errorCode = errorCode;
    this.title = title;
  }

  public int errorCode() {
    return this.errorCode;
  }

  public String title() {
    return this.title;
  }
}
