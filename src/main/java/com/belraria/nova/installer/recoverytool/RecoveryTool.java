/*
 * Starts the recovery tool. On the Swing event thread, it first sets up the shared logger and then
 * builds the CardController, which is kept in a static field.
 */
package com.belraria.nova.installer.recoverytool;

import com.belraria.nova.installer.core.LoggerUtils;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.SwingUtilities;

public class RecoveryTool {
	public static final String LOGGER = "com.belraria.recoverytool";
	public static final String LOGGER_FILE_NAME = "PalmWebOsRecoveryToolLog";
	static CardController cardController;

	private static void initLogger() {
		Logger logger = Logger.getLogger(LOGGER);
		LoggerUtils loggerUtils = LoggerUtils.getInstance();
		loggerUtils.setGlobalLogger(logger);

		try {
			// Logs to the system temp directory (%t), with %u keeping concurrent instances apart.
			// It rotates over 3 files of up to 200000 bytes each and appends to existing ones.
			FileHandler handler = new FileHandler("%t/" + LOGGER_FILE_NAME
					+ "%u.log", 200000, 3, true);
			SimpleFormatter simpleFormatter = new SimpleFormatter();
			handler.setFormatter(simpleFormatter);
			logger.addHandler(handler);
		} catch (SecurityException e) {
			// Failure to open the log file only produces a warning; startup continues.
			logger.log(Level.WARNING, "Couldn't Add Logging Handle", e);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Couldn't Add Logging Handle", e);
		}
	}

	public static void main(String[] args) {

		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				initLogger();
				cardController = new CardController();
			}

		});
	}
}
