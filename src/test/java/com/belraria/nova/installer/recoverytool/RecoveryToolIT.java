/*
 * Launches the packaged program in a class loader of its own and steps through its cards by
 * clicking buttons. startProgram copies the built jar with the given settings merged into its
 * config, packs the builds if asked and points java.io.tmpdir at that folder. It then invokes main
 * and polls the static cardController field. The tests reach the controller's private fields by
 * reflection and call waitForCard before each click to stay in step with the Swing thread.
 * closeProgram disposes of the window, removes the logger's handlers and resets the JVM-wide
 * locale and tmpdir for the next test.
 */
package com.belraria.nova.installer.recoverytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import standin.StandInTestBase;

/**
 * Drives the packaged program's window against the stand-in through its buttons, as a user would.
 * Each test runs a copy of the jar in a folder of its own (the program looks for the builds beside
 * its jar), loaded by a class loader of its own, with the temp folder (its logs) in that folder.
 */
public class RecoveryToolIT extends StandInTestBase {
  /**
   * Read once when the class loads, before startProgram changes it, so closeProgram can put the
   * value back.
   */
  private static final String TMPDIR = System.getProperty("java.io.tmpdir");
  /**
   * Held as Object because its class comes from the jar's own loader; only platform types such as
   * JFrame are shared with the test's classes.
   */
  private Object controller;
  private File dir;

  @After
  public void closeProgram() throws Exception {
    // The cast works because javax.swing comes from the platform, which both loaders share.
    if (controller != null) {
      ((JFrame) controller).dispose();
    }
    // Loggers are registered by name in the LogManager, which the loaders share, so this reaches
    // the handlers the loaded copy attached; each one is removed and closed.
    for (Handler h : Logger.getLogger(RecoveryTool.LOGGER).getHandlers()) {
      Logger.getLogger(RecoveryTool.LOGGER).removeHandler(h);
      h.close();
    }
    Locale.setDefault(Locale.US);
    System.setProperty("java.io.tmpdir", TMPDIR);
  }

  /** Starts a copy of the jar with the given settings ("Key=Value"), the sample builds beside it if asked. */
  private void startProgram(boolean withBuilds, String... settings) throws Exception {
    // newFolder throws on a second "program" folder, so each test starts the program once.
    dir = folder.newFolder("program");
    // The folder that holds the test classes' location; the built recoverytool-1.0.jar is expected
    // there.
    File built = new File(StandInTestBase.class.getProtectionDomain().getCodeSource().getLocation().toURI())
        .getParentFile();
    File jar = new File(dir, "recoverytool.jar");
    ZipInputStream in = new ZipInputStream(new FileInputStream(new File(built, "recoverytool-1.0.jar")));
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
    // Each entry gets a fresh ZipEntry so its size and CRC are computed again; only the config
    // entry's contents change.
    for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
      out.putNextEntry(new ZipEntry(e.getName()));
      if (e.getName().equals("resources/recoverytool.config")) {
        Properties config = new Properties();
        config.load(in);
        for (String s : settings) {
          // Splits at the first '=', so "DeviceType=othertype" sets DeviceType to othertype and a
          // value may itself contain '='. A setting without '=' makes substring(0, -1) throw.
          config.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        config.store(out, null);
      } else {
        copy(in, out);
      }
    }
    in.close();
    out.close();
    if (withBuilds) {
      assertEquals(0, new ProcessBuilder("sh", "stubs/builds/pack.sh", dir.getPath()).inheritIO().start().waitFor());
    }
    // Set before main so the program's temp files and logs land in dir, where
    // missingBuildsEndOnTheFailedCardAndSaveTheLogs looks for the saved logs.
    System.setProperty("java.io.tmpdir", dir.getPath());
    // With a null parent, only the jar and the platform classes are visible, so the program's
    // statics are fresh for each test and apart from the test classpath's copy.
    ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null);
    Class<?> tool = loader.loadClass(RecoveryTool.class.getName());
    tool.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    Field f = tool.getDeclaredField("cardController");
    f.setAccessible(true);
    // Polls up to 100 times at 100 ms, about 10 s; if the field is still null, the later field()
    // calls throw NullPointerException.
    for (int i = 0; i < 100 && controller == null; i++) {
      Thread.sleep(100);
      controller = f.get(null);
    }
  }

  private static void copy(InputStream in, java.io.OutputStream out) throws Exception {
    byte[] buf = new byte[8192];
    // ZipInputStream returns -1 at the end of the current entry, so only that entry is copied.
    for (int n = in.read(buf); n > 0; n = in.read(buf)) {
      out.write(buf, 0, n);
    }
  }

  private Object field(String name) throws Exception {
    // getDeclaredField looks only at the controller's own class, not its superclasses.
    Field f = controller.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(controller);
  }

  private String shownCard() throws Exception {
    // Returns the simple class name of the first visible child of the cards container, or null if
    // none is visible.
    for (Component c : ((Container) field("cards")).getComponents()) {
      if (c.isVisible()) {
        return c.getClass().getSimpleName();
      }
    }
    return null;
  }

  /** Waits until the card is shown and has set up its step, and the flow button is enabled. */
  private void waitForCard(String card, long timeoutMillis) throws Exception {
    long end = System.currentTimeMillis() + timeoutMillis;
    // All of these must hold at once: the card is shown, currentCard is that card, and flowPathBtn
    // is enabled. Otherwise a click could land on a card still setting up.
    while (!(card.equals(shownCard()) && field("currentCard") != null
        && card.equals(field("currentCard").getClass().getSimpleName()) && button("flowPathBtn").isEnabled())) {
      if (System.currentTimeMillis() > end) {
        fail("waiting for " + card + ", shown: " + shownCard());
      }
      Thread.sleep(100);
      // The empty task lets events already queued on the Swing thread run before the next check.
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
        }
      });
    }
  }

  private AbstractButton button(String name) throws Exception {
    return (AbstractButton) field(name);
  }

  private void click(String name) throws Exception {
    final AbstractButton b = button(name);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // Runs on the event thread, and invokeAndWait returns only after the button's listeners
        // have run.
        b.doClick();
      }
    });
  }

  /** The card's label whose text holds the given part, or null. */
  private JLabel label(String cardField, String part) throws Exception {
    for (Component c : ((Container) field(cardField)).getComponents()) {
      // Only direct children of the card are searched, not labels inside nested panels.
      if (c instanceof JLabel && ((JLabel) c).getText().contains(part)) {
        return (JLabel) c;
      }
    }
    return null;
  }

  private String text(String cardField, String part) throws Exception {
    JLabel label = label(cardField, part);
    return label == null ? null : label.getText();
  }

  /** From the language picker (Espanol, whose texts come from the Spanish bundle) to the connect card. */
  private void walkToConnectCard() throws Exception {
    waitForCard("LanguagePickerCard", 10000);
    // Takes the card's second component as the combo box; index 1 is Espanol, per the method's
    // comment.
    final JComboBox<?> languages = (JComboBox<?>) ((Container) field("langPickerCard")).getComponent(1);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        languages.setSelectedIndex(1);
      }
    });
    click("flowPathBtn");
    waitForCard("ConfirmLanguageCard", 5000);
    // Passes only if the confirmation text is in Spanish, which shows the choice took effect.
    assertTrue(text("confirmLanguageCard", "seguir\u00e1 en el idioma que eligi\u00f3: espa\u00f1ol") != null);
    click("flowPathBtn");
    waitForCard("EulaCard", 5000);
    click("flowPathBtn");
    waitForCard("BeginFlashingCard", 5000);
    click("flowPathBtn");
  }

  private void walkToFlash() throws Exception {
    walkToConnectCard();
    waitForCard("ConnectDeviceCard", 20000);
    click("flowPathBtn");
  }

  @Test
  public void flashesTheDeviceThroughEveryCard() throws Exception {
    // Starting at 10% makes the flow charge the battery; the check below expects at least 25%
    // afterwards.
    startStandIn("--battery", "10");
    startProgram(true);
    walkToFlash();
    // Allows up to 300 s for the whole flash.
    waitForCard("EndFlashingCard", 300000);
    // the battery step already took the device to the bootloader: the update-mode stage's 2% is skipped
    assertEquals("98%", text("flashProgressCard", "%"));
    assertTrue(button("flowPathBtn").isVisible() && button("flowPathBtn").isOpaque());
    String battery = text("batteryChargingCard", "%");
    // replaceAll("\\D", "") keeps only the digits, so a text such as "30%" becomes 30.
    assertTrue(battery, Integer.parseInt(battery.replaceAll("\\D", "")) >= 25);
    // the release named by the settings' approval value went into the update URL
    assertTrue(new String(Files.readAllBytes(deviceFile("/tmp_rootfs/usr/share/omadm/updatesite").toPath()), "US-ASCII")
        .startsWith("https://release-1.updates.example/"));
  }

  @Test
  public void aDeviceOfAnotherTypeEndsOnTheTokenMismatchCard() throws Exception {
    startStandIn();
    // The settings override DeviceType, so the program expects another device type than the one
    // the device reports.
    startProgram(true, "DeviceType=othertype");
    walkToFlash();
    waitForCard("TokenMismatchFailedCard", 120000);
  }

  @Test
  public void theDeviceLeavingDuringTheFlashEndsOnTheUnpluggedCard() throws Exception {
    startStandIn();
    startProgram(true);
    walkToConnectCard();
    // Registered before the flash starts. Each text change such as "12%" parses to 12, and from 12
    // on every update unplugs the device again.
    label("flashProgressCard", "%").addPropertyChangeListener("text", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        // from 12% on the device runs the ramdisk: it leaves during the flash proper
        if (Integer.parseInt(((String) e.getNewValue()).replace("%", "")) >= 12) {
          unplugDevice();
        }
      }
    });
    // The last steps of walkToFlash are done here so the listener is in place before the flash
    // starts.
    waitForCard("ConnectDeviceCard", 20000);
    click("flowPathBtn");
    waitForCard("DeviceUnpluggedCard", 60000);
  }

  @Test
  public void missingBuildsEndOnTheFailedCardAndSaveTheLogs() throws Exception {
    startStandIn();
    // No builds are packed beside the jar, so the flash fails.
    startProgram(false);
    walkToFlash();
    waitForCard("FlashingFailedCard", 120000);
    File saved = null;
    // Polls up to 50 times at 100 ms for a non-empty .log file in dir whose name does not start
    // with the program's own log file name.
    for (int i = 0; i < 50 && saved == null; i++) {
      Thread.sleep(100);
      for (File f : dir.listFiles()) {
        if (f.getName().endsWith(".log") && !f.getName().startsWith(RecoveryTool.LOGGER_FILE_NAME) && f.length() > 0) {
          saved = f;
        }
      }
    }
    assertTrue("logs saved", saved != null);
  }

  @Test
  public void noDeviceFoundLeadsToTheBootiefyCard() throws Exception {
    // No device is started, so none is found.
    startProgram(true);
    walkToConnectCard();
    waitForCard("ConnectDeviceCard", 25000);
    click("flowPathBtn");
    waitForCard("BootiefyCard", 5000);
  }

  @Test
  public void goingBackFromTheConfirmationCardReturnsToTheLanguagePicker() throws Exception {
    startProgram(true);
    waitForCard("LanguagePickerCard", 10000);
    // The selection is left unchanged before going on.
    click("flowPathBtn");
    waitForCard("ConfirmLanguageCard", 5000);
    // secondBtn on the confirmation card goes back.
    click("secondBtn");
    waitForCard("LanguagePickerCard", 5000);
  }
}
