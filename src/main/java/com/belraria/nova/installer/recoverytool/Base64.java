package com.belraria.nova.installer.recoverytool;

/**
 * Decodes the base64 approval values of the settings; hands on to the JDK's decoder.
 */
public class Base64 {

  /**
   * @return the decoded bytes, or null when the input is not valid base64.
   */
  public static byte[] decode(byte[] source) {
    try {
      return java.util.Base64.getDecoder().decode(source);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
