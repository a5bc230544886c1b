/*
 * Groups the Type enum of twelve value kinds; the private constructor blocks creating DataType
 * instances.
 */
package com.syvifen.scraper.data;

/**
 * Supported data types.
 */
public class DataType {
  
  public static enum Type {
    STRING,
    DATE,
    INT,
    DOUBLE,
    FLOAT,
    LANG,
    COUNTRY,
    BOOLEAN,
    URL,
    IMAGE,
    HTML,
    CURRENCY
  }
  
  private DataType() {}
}
