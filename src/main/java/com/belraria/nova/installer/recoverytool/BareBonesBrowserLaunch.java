package com.belraria.nova.installer.recoverytool;

import com.belraria.nova.installer.core.LoggerUtils;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Opens a web page in the user's default browser with the command each system provides for it.
 */
public class BareBonesBrowserLaunch {

  public static void openURL(String url) {
    String osName = System.getProperty("os.name");
    try {
      if (osName.startsWith("Mac OS")) {
        Runtime.getRuntime().exec(new String[] { "open", url });
      } else if (osName.startsWith("Windows")) {
        Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
      } else {
        Runtime.getRuntime().exec(new String[] { "xdg-open", url });
      }
    } catch (IOException e) {
      LoggerUtils.getInstance().getLogger(BareBonesBrowserLaunch.class.getName())
          .log(Level.WARNING, "Couldn't open " + url, e);
    }
  }
}
