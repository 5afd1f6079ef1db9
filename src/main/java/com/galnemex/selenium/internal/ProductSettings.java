/*
 * Holds the product version and release-date strings as compile-time constants.
 */
package com.galnemex.selenium.internal;

public class ProductSettings
{
  public static final String PRODUCT_VERSION = "1.0.3";
  public static final String PRODUCT_RELEASE_DATE = "12 Sep 2023";
}
