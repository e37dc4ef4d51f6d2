package com.belraria.nova.installer.recoverytool;

import com.belraria.nova.installer.core.LoggerUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the tool's settings from /resources/recoverytool.config in the jar: the build version shown
 * in the title, the names of the base and customization build files, the approval values, the
 * device type, the software update site and whether the modem update is forced.
 */
public class ConfigFileMgr {
  static final String CONFIG_FILE = "/resources/recoverytool.config";

  private static ConfigFileMgr instance = null;

  private final Logger logger = LoggerUtils.getInstance().getLogger(ConfigFileMgr.class.getName());
  private final Properties config = new Properties();

  private ConfigFileMgr() {
    try {
      InputStream is = ConfigFileMgr.class.getResourceAsStream(CONFIG_FILE);
      config.load(is);
      is.close();
    } catch (IOException e) {
      logger.log(Level.WARNING, "Error Reading " + CONFIG_FILE, e);
    }
  }

  public static synchronized ConfigFileMgr getInstance() {
    if (instance == null) {
      instance = new ConfigFileMgr();
    }
    return instance;
  }

  public String getPhoenixBuildVersion() {
    return config.getProperty("PhoenixBuildVersion");
  }

  public String getBaseBuildFilename() {
    return config.getProperty("BaseBuildFilename");
  }

  public String getCustomizationFileName() {
    return config.getProperty("CustomizationFileName");
  }

  /**
   * The approval values are base64 of a gzipped tar (see CardController.startFlash); null when the
   * setting is absent.
   */
  public String getApprovalReleaseHash() {
    return config.getProperty("ApprovalReleaseHash");
  }

  public String getApprovalCharlieHash() {
    return config.getProperty("ApprovalCharlieHash");
  }

  public String getApprovalMikeHash() {
    return config.getProperty("ApprovalMikeHash");
  }

  /**
   * Never null, since CardController lowercases it; empty when the setting is absent.
   */
  public String getDeviceType() {
    return config.getProperty("DeviceType", "");
  }

  public String getSoftwareUpdateSite() {
    return config.getProperty("SoftwareUpdateSite");
  }

  public boolean doForceModemUpdate() {
    return Boolean.parseBoolean(config.getProperty("ForceModemUpdate", "false"));
  }
}
