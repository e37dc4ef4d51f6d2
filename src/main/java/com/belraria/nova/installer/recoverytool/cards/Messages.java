package com.belraria.nova.installer.recoverytool.cards;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the window, from the messages bundle of the default locale; a language without a
 * bundle of its own falls back to the English one.
 */
public class Messages {
  private static final String BUNDLE_NAME = "com.belraria.nova.installer.recoverytool.cards.messages";

  private static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {
  }

  /**
   * Loads the bundle again for the current default locale.
   */
  public static void resetLocal() {
    RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
  }

  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }
}
