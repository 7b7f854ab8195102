/*
 * Offers a static update entry point whose body does nothing for either flag value.
 */
package com.att.featuredapps;

public class PromoAppUpdater
{

  public static void doUpdate(boolean isRequired)
  {
  }
}
