package com.belraria.nova.installer.recoverytool;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;
import com.belraria.nova.installer.core.FlasherThread;
import com.belraria.nova.installer.core.IFlasherLogger;
import com.belraria.nova.installer.core.LoggerUtils;
import com.belraria.nova.installer.core.RdxUtils;
import com.belraria.nova.installer.core.TarInJarInstallerModel;
import com.belraria.nova.installer.core.TarfileInstallerModel;
import com.belraria.nova.installer.core.TarredInstallerModel;
import com.belraria.nova.installer.recoverytool.cards.BatteryChargingCard;
import com.belraria.nova.installer.recoverytool.cards.BeginFlashingCard;
import com.belraria.nova.installer.recoverytool.cards.BootiefyCard;
import com.belraria.nova.installer.recoverytool.cards.CheckSystemCard;
import com.belraria.nova.installer.recoverytool.cards.ConfirmLanguageCard;
import com.belraria.nova.installer.recoverytool.cards.ConnectDeviceCard;
import com.belraria.nova.installer.recoverytool.cards.DeviceUnpluggedCard;
import com.belraria.nova.installer.recoverytool.cards.EndFlashingCard;
import com.belraria.nova.installer.recoverytool.cards.EulaCard;
import com.belraria.nova.installer.recoverytool.cards.FlashingFailedCard;
import com.belraria.nova.installer.recoverytool.cards.FlashingProgressCard;
import com.belraria.nova.installer.recoverytool.cards.LanguagePickerCard;
import com.belraria.nova.installer.recoverytool.cards.Messages;
import com.belraria.nova.installer.recoverytool.cards.TokenMismatchFailedCard;
import com.belraria.nova.installer.recoverytool.runner.DeviceDiscoveryRunner;
import com.belraria.nova.installer.recoverytool.runner.RunnerCallback;
import com.belraria.nova.installer.recoverytool.runner.SystemCheckRunner;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovacomException;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.synth.SynthLookAndFeel;

/**
 * This class watches button actions taken from the various cards the wizard is
 * currently composed of, and manages those different cards accordingly.
 */
public class CardController extends JFrame implements ActionListener, RunnerCallback, IFlasherLogger {
	private static final long serialVersionUID = -5685004007837089200L;
private final Logger logger; 
  INovacomDevice device = null;
  
  // Main frame is split into a layered pane, with the background image at the
  // bottom of the layers, and the main content pane on top of that. Both are
  // static, except the JLabel object in the "background" layer, which actually
  // holds the bitmap with the background artwork.
  // Background artwork changes depending on the card being displayed.
  public static final String BACKGROUND_NORMAL = "/resources/bg1.png";
  public static final String BACKGROUND_DEVICE_ATTACH = "/resources/bg2.png";
  public static final String BACKGROUND_NO_WARNING_ICON = "/resources/bg3.png";
  String currentBackgroundName;
  JLabel backlabel;

  // main panel object.
  JPanel cards;
  
  /**
   * Card ids, used as names for card transitions in the card layout.
   */
  private static final String szLangPickerCard = "langPickerCard";
  LanguagePickerCard langPickerCard;

  private static final String szConfirmLanguageCard = "confirmLanguageCard";
  ConfirmLanguageCard confirmLanguageCard;

  private static final String szEulaCard = "eulaCard";
  EulaCard eulaCard;

  private static final String szBeginCard = "beginFlashingCard";
  BeginFlashingCard beginCard;

  private static final String szCheckSystemCard = "checkSystemCard";
  CheckSystemCard checkSystemCard;

  private static final String szConnectDeviceCard = "connectDeviceCard";
  ConnectDeviceCard connectDeviceCard;

  private static final String szBatteryChargingCard = "batteryChargingCard";
  BatteryChargingCard batteryChargingCard;

  private static final String szFlashProgressCard = "flashProgressCard";
  FlashingProgressCard flashProgressCard;

  private static final String szEndFlashingCard = "endFlashingCard";
  EndFlashingCard endFlashingCard;

  private static final String szFlashingFailedCard = "flashingFailedCard";
  FlashingFailedCard flashingFailedCard;
  
  private static final String szTokenMismatchFailedCard = "tokenMismatchFailedCard";
  TokenMismatchFailedCard tokenMismatchFailedCard;
  

  private static final String szDeviceUnpluggedCard = "deviceUnpluggedCard";
  DeviceUnpluggedCard deviceUnpluggedCard;

  private static final String szBootiefyCard = "bootiefyCard";
  BootiefyCard bootiefyCard;

  // buttons, etc.
  JPanel currentCard;
  JButton flowPathBtn;
  JButton secondBtn;

  // runners.
  static final int RUNNER_ID_DEVICE_DISCOVERY = 1;
  private final DeviceDiscoveryRunner deviceDiscoveryRunner;

  static final int RUNNER_ID_SYSTEM_CHECK = 2;
  private final SystemCheckRunner systemCheckRunner;

  private BatteryCharger batteryCharger;

  private FlasherThread flashRunner;
  
  public static void saveLogs() {
    RdxUtils.saveLogs("PalmWebOsRecoveryToolLog");

  }

  /**
   * This method launches the users default web browser (using the
   * BareBonesBrowserLaunch class) to open the help page.
   */
  private void launchHelpUrl() {
    BareBonesBrowserLaunch.openURL(Messages.getString("CardController.14"));
  }
  
  private void launchSupportUrl() {
    BareBonesBrowserLaunch.openURL(Messages.getString("FlashingFailedCard.5"));
  }
  
  private void launchTokenMismatchUrl() {
	    BareBonesBrowserLaunch.openURL(Messages.getString("FlashingFailedCard.7"));
  }

  public CardController() {
    super("Palm(R) webOS(tm) Doctor" + " (Build " + ConfigFileMgr.getInstance().getPhoenixBuildVersion() + ")");
    logger = Logger.getLogger("com.belraria.recoverytool");
    
    logger.info("+++++CardController");
    
    deviceDiscoveryRunner = new DeviceDiscoveryRunner(this, RUNNER_ID_DEVICE_DISCOVERY);
    systemCheckRunner = new SystemCheckRunner(this, RUNNER_ID_SYSTEM_CHECK);

    this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    SynthLookAndFeel lf = new SynthLookAndFeel();
    InputStream synthInStream = getClass().getResourceAsStream("/resources/synthSkin.xml");
    try {
      // If the skin fails to load, the error is logged and the frame is built with the default
      // look and feel.
      lf.load(synthInStream, getClass());
      UIManager.setLookAndFeel(lf);
    } catch (ParseException e1) {
      e1.printStackTrace();
      logger.log(Level.WARNING, "", e1);
    } catch (UnsupportedLookAndFeelException e) {
      e.printStackTrace();
      logger.log(Level.WARNING, "", e);
    }

    // get the content pane and prepare it for the second layer in the layered
    // pane.
    JPanel contentPane = (JPanel)this.getContentPane();
    // With a null layout, every child is placed by the setBounds calls below in fixed pixels
    // within the 800x600 frame.
    contentPane.setLayout(null);
    contentPane.setSize(800, 600);
    contentPane.setOpaque(false);

    // get locale
	    Properties langProps = new Properties();
	    try {
	    	InputStream langFile = getClass().getResourceAsStream("/resources/languagePicker.properties");
	    	if(langFile != null) { 
	    		langProps.load(langFile);
	    	} else {
	    		langProps.setProperty("Default","English");
	    		langProps.setProperty("Espa\u00f1ol","es_US");
	    		langProps.setProperty("English","en_US");
	    	}

	    } catch (IOException e) {
	    	langProps.setProperty("Default","English");
    		langProps.setProperty("Espa\u00f1ol","es_US");
    		langProps.setProperty("English","en_US");
	    }
	
		// "Default" names the key of the starting language, and that key's value is the locale
		// string. A missing "Default" means the English entry is used.
		String language = langProps.getProperty("Default");
		if( language != null) {
	    	langProps.remove("Default");
		} else {
			language = "English";
		}
		String langString = langProps.getProperty(language);
		logger.info("getLocale is : "+langString);
		// The value is split on "_" into at most three locale parts. For example "es_US" gives
		// Locale("es", "US"). A value with four or more parts falls back to English.
		String[] langSplit = langString.split("_");
		Locale l;
		if(langSplit.length ==3) {
			l = new Locale(langSplit[0], langSplit[1], langSplit[2]);
		} else if(langSplit.length ==2) {
			l = new Locale(langSplit[0], langSplit[1]);
		} else if(langSplit.length ==1) {
			l = new Locale(langSplit[0]);
		} else {
			l = Locale.ENGLISH;
		}
		
		Locale.setDefault(l);
		
	
    currentBackgroundName = BACKGROUND_NORMAL;
    // load the default background image, which will be bg1(with warning icon)
    URL imgURL = getClass().getResource(BACKGROUND_NORMAL);
    ImageIcon background = new ImageIcon(imgURL, "background");
    backlabel = new JLabel(background);

    JLayeredPane layeredPane = this.getLayeredPane();

    backlabel.setBounds(0, 0, background.getIconWidth(), background.getIconHeight());
    // Integer.MIN_VALUE puts the background below every other layer of the layered pane.
    layeredPane.add(backlabel, new Integer(Integer.MIN_VALUE));

    // prepare the second and first buttons.
    secondBtn = new JButton(Messages.getString("CardBase.1"));
    secondBtn.setEnabled(true);
    secondBtn.setActionCommand("secondButton");
    secondBtn.addActionListener(this);
    flowPathBtn = new JButton(Messages.getString("CardBase.0"));
    flowPathBtn.addActionListener(this);
    flowPathBtn.setEnabled(true);
    flowPathBtn.setName("NextButton");

    // prepare panel with card layout. Panels for individual steps will go into
    // that card layout.
    cards = new JPanel(new CardLayout());
    cards.setOpaque(false);

    // Get the first card ready; the remaining cards are created once a
    // language has been picked.
    langPickerCard = new LanguagePickerCard(this);
    cards.add(langPickerCard, szLangPickerCard);
    langPickerCard.setVisible(true);

    cards.setBounds(375, 170, 385, 185);
    contentPane.add(cards);

    // add the buttons, And after that... just display the first card!
    secondBtn.setBounds(535, 370, 110, 30);
    contentPane.add(secondBtn);

    flowPathBtn.setBounds(650, 370, 110, 30);
    contentPane.add(flowPathBtn);

    this.setSize(800, 600);
    this.setResizable(false);
    this.setVisible(true);
  }

  /**
   * set flow button state
   * 
   * @param text
   *          : text on the button
   * @param enabled
   *          : button active state
   * @param visible
   *          : button visible state
   */
  public void setFlowButton(final String text, final boolean enabled, final boolean visible) {

    // Queued on the event dispatch thread so runners and cards can call this from any thread. The
    // special text value is never displayed; it switches the button's name and clears its label.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (text.equals("GreenCheckboxButton")) {
          flowPathBtn.setName("GreenButton");
          flowPathBtn.setText("");
        } else {
          flowPathBtn.setName("NextButton");
          flowPathBtn.setText(text);
        }
        flowPathBtn.setVisible(visible);
        flowPathBtn.setEnabled(enabled);
      }
    });
  }

  /**
   * set second button state
   * 
   * @param text
   *          : text on the button
   * @param visible
   *          : button visible state
   */
  public void setSecondButton(final String text, final boolean visible) {

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // The special text value is never displayed; it switches the button's name and clears its
        // label.
        if (text.equals("RedExButton")) {
          secondBtn.setName("RedButton");
          secondBtn.setVisible(visible);
          secondBtn.setText("");
        } else {
          secondBtn.setName("Button");
          secondBtn.setText(text);
          secondBtn.setVisible(visible);
        }
      }
    });
  }
  
  /*
   * Change the Background Image
   */
  public void setBackgroundImage(final String newBackground){
    // The name is compared on the caller's thread, but it is only updated once the queued task
    // runs. Two quick calls with the same new name may both queue a reload.
    if(!currentBackgroundName.equals(newBackground)) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          currentBackgroundName = newBackground;
          URL imgURL = getClass().getResource(newBackground);
          ImageIcon background = new ImageIcon(imgURL, "background");
          backlabel.setIcon(background); 
        }
      });
    }
  }

  /**
   * The show next card method will get called explicitly from various steps of
   * the Doctor to go to next card. It could also operate more intelligently by
   * checking on what card the tool is currently. This is why that check for the
   * connect device card is added here.
   */
  private void gotoNextCard() {
    CardLayout cl = (CardLayout)(cards.getLayout());    

    // when this card gets chosen, we should have found a device before...
    if (currentCard == connectDeviceCard && device != null) {
      // Only when discovery found a device; otherwise the else branch below moves to the next
      // card.
      cl.show(cards, szBatteryChargingCard);
    }
    else if (currentCard == deviceUnpluggedCard) {
      cl.show(cards, szConnectDeviceCard);
    }
    else if (currentCard == langPickerCard) {
      // remove all the card objects from the card layout, in case they are
      // needed again.
      cards.removeAll();
      // keep the lang picker card at the start of the card list.
      cards.add(langPickerCard, szLangPickerCard);
      langPickerCard.setVisible(true);
      // add all the cards,cover all the cases, if any card is removed.
      confirmLanguageCard = new ConfirmLanguageCard(this);
      cards.add(confirmLanguageCard, szConfirmLanguageCard);
      eulaCard = new EulaCard(this);
      cards.add(eulaCard, szEulaCard);
      beginCard = new BeginFlashingCard(this);
      cards.add(beginCard, szBeginCard);
      checkSystemCard = new CheckSystemCard(this);
      cards.add(checkSystemCard, szCheckSystemCard);
      connectDeviceCard = new ConnectDeviceCard(this);
      cards.add(connectDeviceCard, szConnectDeviceCard);
      bootiefyCard = new BootiefyCard(this);
      cards.add(bootiefyCard, szBootiefyCard);
      batteryChargingCard = new BatteryChargingCard(this);
      cards.add(batteryChargingCard, szBatteryChargingCard);
      flashProgressCard = new FlashingProgressCard(this);
      cards.add(flashProgressCard, szFlashProgressCard);
      endFlashingCard = new EndFlashingCard(this);
      cards.add(endFlashingCard, szEndFlashingCard);
      deviceUnpluggedCard = new DeviceUnpluggedCard(this);
      cards.add(deviceUnpluggedCard, szDeviceUnpluggedCard);
      flashingFailedCard = new FlashingFailedCard(this);
      cards.add(flashingFailedCard, szFlashingFailedCard);
      tokenMismatchFailedCard = new TokenMismatchFailedCard(this);
      cards.add(tokenMismatchFailedCard, szTokenMismatchFailedCard);
      secondBtn.setText(Messages.getString("CardBase.1"));
      cl.show(cards, szConfirmLanguageCard);
    }
    else {
      // next() follows the order the cards were added in gotoNextCard. For example, from
      // connectDeviceCard with no device found this lands on bootiefyCard, while with a device the
      // first branch skips ahead to batteryChargingCard.
      cl.next(cards);
    }
  }

  /**
   * action listener for button actions
   */
  public void actionPerformed(ActionEvent e) {
    // Action commands are tested before the current card, so help links still open on the end and
    // failure cards. There, any other action exits.
    if (e.getActionCommand().equals("launchHelp")) {
      launchSupportUrl();
    }
    else if(e.getActionCommand().equals("launchTokenMismatchHelp")){
    	launchTokenMismatchUrl();
    }
    else if (e.getActionCommand().equals("secondButton")) {
      // On the confirm card the second button goes back to the picker. On every other card it
      // opens the help page.
      if (currentCard == confirmLanguageCard) {
        CardLayout cl = (CardLayout)(cards.getLayout());
        langPickerCard.resetFlowButton();
        cl.show(cards, szLangPickerCard);
      }
      else {
        launchHelpUrl();
      }
    }
    // Apply language change.
    else if (e.getActionCommand().equals("langPicker")) {
      // get the language picker's selected locale
      Locale.setDefault(langPickerCard.getLocale());
      Messages.resetLocal();
      // set the next button text
      flowPathBtn.setText(Messages.getString("CardBase.0"));
    }
    // End of the flow and the failed flow will close the main window and
    // therefore end the jar.
    else if (currentCard == endFlashingCard || currentCard == flashingFailedCard 
    		|| currentCard == tokenMismatchFailedCard ) {
      // Exits the whole application, not just this window.
      System.exit(0);
    }
    // On all other cards do the "show 'next' card".
    else {
      gotoNextCard();
    }
  }

  /**
   * Tell the device discovery runner to go look for a device with the given
   * timeout.
   * 
   * @param timeout
   *          If the timeout is exceeded, null is reported back.
   */
  public void lookForDevice(Long timeout) {
    // The timeout is set before each start, so every run uses the latest value.
    deviceDiscoveryRunner.setTimeout(timeout);
    deviceDiscoveryRunner.start();
  }

  public void startCheckSystem() {
    flowPathBtn.setEnabled(false);
    // Closing is blocked while the system check runs. The RUNNER_ID_SYSTEM_CHECK branch of
    // runnerFinished allows it again whatever the result.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    systemCheckRunner.start();
  }

  /**
   * Set the current card state
   * 
   * @param currentCard
   */
  public void setCurrentCardState(JPanel currentCard) {
    this.currentCard = currentCard;
  }

  /**
   * Start battery charging
   * 
   */
  public void startBatteryCharge() {
    // A new charger and thread are made on each call; it reports back through
    // batteryChargingUpdate and batteryChargingFinished.
    batteryCharger = new BatteryCharger(this);
    batteryCharger.setDevice(device);
    (new Thread(batteryCharger)).start();
  }

  public void batteryChargingFinished(Exception e) {
    if (null == e) {
      gotoNextCard();
    } else {
      logger.log(Level.WARNING, "Battery Charge Failure:", e);
      logger.info("Battery Charging End time (Fail) " + System.currentTimeMillis());
      handleFailCase();
    }
  }

  /**
   * read in the contents of an input stream as a string. Make sure not to call
   * this on large streams, all content will be read into memory. this is
   * currently for use with device model files - small text strings.
   * 
   * @param in
   *          the stream to read
   * @return the content read in.
   * @throws IOException
   */
  public static String readInputStreamAsString(InputStream in) throws IOException {

    // Reads byte by byte until -1 and decodes with the platform default charset. The stream is not
    // closed. When given a tar stream, reading stops at the end of the current entry.
    BufferedInputStream bis = new BufferedInputStream(in);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();

    int result = bis.read();
    while (result != -1) {
      byte b = (byte)result;
      buf.write(b);
      result = bis.read();
    }
    return buf.toString();
  }

  /**
   * Start the flashing process.
   * 
   */
  public void startFlash() {
    try {
      // Without a device, setup goes straight to the failed card through the NovacomException
      // handler.
      if (device == null)
        throw new NovacomException(-1, "no valid device attached");
      // disable the flow button
      flowPathBtn.setEnabled(false);

      logger.info("Start time " + System.currentTimeMillis());
      // create flasher and look for the base build file
      logger.info("looking for /resources/" + ConfigFileMgr.getInstance().getBaseBuildFilename());
      InputStream inStream = this.getClass().getResourceAsStream(
          "/resources/" + ConfigFileMgr.getInstance().getBaseBuildFilename());
      // look for build file next to the jar:
      String baseFullPathAndName = null;
      String custFullPathAndName = null;
      
      // Read in the sri
      String sri = ConfigFileMgr.getInstance().getApprovalReleaseHash();
      
      // read in the carrier hash
      String carrier = ConfigFileMgr.getInstance().getApprovalCharlieHash();
      
      // read in the model
      String model = ConfigFileMgr.getInstance().getApprovalMikeHash();
      
      // read in the device type
      String deviceType = ConfigFileMgr.getInstance().getDeviceType();
      
      // list of available carriers
      String carrierList = null;

      // list of available models
      String modelList = null;

      TarredInstallerModel baseModel = null;
      TarredInstallerModel custModel = null;

      String baseBuildFileName = ConfigFileMgr.getInstance().getBaseBuildFilename();
      String custBuildFileName = ConfigFileMgr.getInstance().getCustomizationFileName();
      
      URL dir = getClass().getProtectionDomain().getCodeSource().getLocation();
      logger.info(getClass().getName() + " is loaded from: " + dir);
    
      // path of jar file
      File jarFile = new File(dir.getFile());
      logger.info("jarFile path is: " + jarFile);
            
      // Running from a class directory has no jar folder to look beside, so setup fails straight
      // to the failed card.
      if(jarFile.isDirectory()) {
        logger.warning("not running from jar");
        throw new FileNotFoundException("Failed To Load Build File");
      }
      else {
       
        baseFullPathAndName = jarFile.getParent() + "/" + baseBuildFileName;
        custFullPathAndName = jarFile.getParent() + "/" + custBuildFileName;
        logger.info("full path of the baseBuild file outside jar is: " + baseFullPathAndName);
        logger.info("full path of the customizationBuild file outside jar is: " + custFullPathAndName);
      }

      // Step 1. check if set of tar files outside of jar exists or not
      if (((new File(baseFullPathAndName)).exists()) && ((new File(custFullPathAndName).exists()))) {
        logger.info("Loading the base tar from outside the jar with path: " + baseFullPathAndName);
        logger.info("Loading the customization tar from outside the jar with path: " + custFullPathAndName);
        baseModel = new TarfileInstallerModel(new File(baseFullPathAndName));
        custModel = new TarfileInstallerModel(new File(custFullPathAndName));
        logger.info("no issues loading baseModel or custModel Tarfiles outside the jar");
      }
      
      // Step 2. did not find tar files outside jar so, search within jar
      else {
        if (inStream != null) {
          logger.info("found resource in jar");
          baseFullPathAndName = "/resources/" + baseBuildFileName;
          baseModel = new TarInJarInstallerModel(baseFullPathAndName);
          logger.info("Base build file found inside jar and loaded sucessfully");
          if ((custBuildFileName == null) || (custBuildFileName.length() <= 0)) {
            custModel = null;
          } else {
            custFullPathAndName = "/resources/" + custBuildFileName;
            custModel = new TarInJarInstallerModel(custFullPathAndName);
            logger.info("Customization build file found inside jar and loaded sucessfully");
          }
        }
        else {
          // Step 3. did not find the base and customization tar files inside or outside of the jar; issue a file not found exception
          if ((inStream == null) || (!(new File(baseFullPathAndName)).exists()) || (!(new File(custFullPathAndName).exists()))) {
            logger.warning("Could not find base and customization tar files inside or next to the jar file");
            throw new FileNotFoundException("Failed to find base/customization build files");
          }
        }
      }
      if (inStream != null) {
        inStream.close();
      }

      // extract the sri
      if (null != sri) {
        // Each approval value is decoded from base64, unpacked with gzip and read as a tar. The
        // name of its first entry replaces the value. If the decode gives null, sri becomes null
        // and no update site is sent to the flasher.
        byte[] bits = Base64.decode(sri.getBytes("US-ASCII"));
        if (null != bits) {
          TarInputStream ts = new TarInputStream(new GZIPInputStream(new ByteArrayInputStream(bits)));
          TarEntry te = ts.getNextEntry();
          if (null != te) {
            sri = te.getName();
          }
        } else {
          sri = null;
        }
      }
      
      flashRunner = new FlasherThread(baseModel, custModel);
      
      // extract the carrier
      if (null != carrier) {
        byte[] bits = Base64.decode(carrier.getBytes("US-ASCII"));
        if (null != bits) {
          TarInputStream ts = new TarInputStream(new GZIPInputStream(new ByteArrayInputStream(bits)));
          TarEntry te = ts.getNextEntry();
          if (null != te) {
            carrier = te.getName();
            // When the first entry's name ends in "txt", its content is the list. Newlines are
            // removed and the text is lowercased before it goes to the flasher. Other names only
            // change the local value.
            if( carrier.endsWith("txt")) {
              carrierList = readInputStreamAsString(ts);
              carrierList = carrierList.replaceAll("\n", "");
              flashRunner.setCarrierList(carrierList.toLowerCase());
            }
          }
        }
      }

      // extract the model
      if (null != model) {
        byte[] bits = Base64.decode(model.getBytes("US-ASCII"));
        if (null != bits) {
          TarInputStream ts = new TarInputStream(new GZIPInputStream(new ByteArrayInputStream(bits)));
          TarEntry te = ts.getNextEntry();
          if (null != te) {
            model = te.getName();
            if( model.endsWith("txt")) {
              modelList = readInputStreamAsString(ts);
              modelList = modelList.replaceAll("\n", "");
              flashRunner.setModelList(modelList.toLowerCase());
            }
          }
        }
      }
      
      // push the device type to the flasher
      flashRunner.setDeviceType(deviceType.toLowerCase());

      // push the sri and the update site to the flasher
      if ((null != sri) && (null != ConfigFileMgr.getInstance().getSoftwareUpdateSite())) {
        // Only sent when both the sri and the configured update site are non-null. The sri name
        // replaces the first text appended after the scheme.
        StringBuilder url = new StringBuilder("https://");
        url.append("mypretty@golum.");
        url.append("updates.example/location-dir/getdomain/");
        flashRunner.setSoftwareUpdateSite(ConfigFileMgr.getInstance().getSoftwareUpdateSite(), 
            url.toString().replace("mypretty@golum", sri));
      }
      
      flashRunner.doVerifyRom(true);
      flashRunner.doForceModemUpdate(ConfigFileMgr.getInstance().doForceModemUpdate());
      flashRunner.doSaveMsmPartition(true);
      flashRunner.setDevice(device);
      flashRunner.setMainWindow(this);

      // Closing the window is blocked while flashing runs. postFlashEvent allows it again on
      // COMPLETED or FAILED.
      this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      new Thread(flashRunner).start();
    }
    catch (IOException e) {
      // Every setup failure shows the failed card and saves the logs. The flow button stays
      // disabled, since it was turned off before the failure.
      e.printStackTrace();
      LoggerUtils.getInstance().getLogger("FlashingProgressCard").log(Level.WARNING, "", e);
      logger.warning("ioexception setting up flash, move to failed card");
      CardLayout cl = (CardLayout)(cards.getLayout());
      cl.show(cards, szFlashingFailedCard);
      saveLogs();
    }
    catch (NovacomException e) {
      e.printStackTrace();
      LoggerUtils.getInstance().getLogger("FlashingProgressCard").log(Level.WARNING, "", e);
      logger.warning("novacom exception setting up flash, move to failed card");
      CardLayout cl = (CardLayout)(cards.getLayout());
      cl.show(cards, szFlashingFailedCard);
      saveLogs();
    }
  }

  // call to indicate a fail case should be handled.
  private void handleFailCase() {
    // Called from the flashing and battery charger callbacks, so the two second sleep blocks that
    // calling thread, not the window. The discovery started below reports back through
    // runnerFinished, which picks the unplugged or failed card. That choice is only made if the
    // battery or flashing card is current.
    saveLogs();

    // short pause before querying for the device
    try {
      Thread.sleep(2000);
    }
    catch (InterruptedException e) {
    }

    logger.info("something failed, query to see if device is plugged in");
    lookForDevice(5000L);
    // gets handled in the runner finished, and the current card gets checked to see how to handle this
    logger.info("exiting handleFailCase()");
  }

  
  /**
   * Unlike handleFailCase, this starts no new discovery and waits for nothing. The card only
   * changes while the flashing card is current; on any other card nothing is shown.
   */
  private void handleTokenFailCase() {
    // use the last discovery result to tell whether the device is still attached
    device = deviceDiscoveryRunner.getResult();
    if (currentCard == flashProgressCard) {
      CardLayout cl = (CardLayout)(cards.getLayout());
      if (device == null) {
        logger.warning("the device seems to have been unplugged, try again");
        cl.show(cards, szDeviceUnpluggedCard);
      }
      else {
        logger.warning("flashing failed, move to Token failed card");
        cl.show(cards, szTokenMismatchFailedCard);
      }
    }
    
  }
  /**
   * Handle a finished runner depending on its id and the current card.
   * 
   */
  public void runnerFinished(int runnerId) {
    switch (runnerId) {
      // discovery runner - behaves differently depending on the current card.
      case RUNNER_ID_DEVICE_DISCOVERY:
        logger.info("device runner done");
        // The result is stored even when no branch below uses it, so later steps see the latest
        // discovery.
        device = deviceDiscoveryRunner.getResult();
        if (currentCard == connectDeviceCard) {
          flowPathBtn.setEnabled(true);
        }
        else if (currentCard == connectDeviceCard) {
          gotoNextCard();
        }
        // during battery charging or flashing, a failure leads to the unplugged or failed card.
        else if ((currentCard == batteryChargingCard) || (currentCard == flashProgressCard)){
          CardLayout cl = (CardLayout)(cards.getLayout());
          if(device == null) {
          logger.warning("the device seems to have been unplugged, try again");             
          cl.show(cards, szDeviceUnpluggedCard);
          }
          else {
            logger.warning("flashing failed, move to failed card");
            cl.show(cards, szFlashingFailedCard);
          }
        }
        break;
      // handler for system check - goes to the next card, or to the failed card if the driver install failed.
      case RUNNER_ID_SYSTEM_CHECK:
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // On success the flow moves on; on failure the failed card is shown and the logs are
        // saved.
        if (systemCheckRunner.getResult()) {
          gotoNextCard();
        }
        else {
          logger.warning("failed to install drivers, move to failed card");
          CardLayout cl = (CardLayout)(cards.getLayout());
          cl.show(cards, szFlashingFailedCard);
          CardController.saveLogs();
        }
        break;
    }
  }

  /**
   * Pass battery charging progress on to the battery charging card.
   */
  public void batteryChargingUpdate(int status) {
    logger.info("battery check update");
    batteryChargingCard.batterySetCurrent(status);
  }
  
  /**
   * Runner updates are currently ignored.
   */
  public void runnerHasUpdate(int runnerId, Object update) {
    switch (runnerId) {
    }
  }

  public void logPrint(final String str) {
    logger.info(str);
  }

  public void logPrintln(final String str) {
    logPrint(str + "\n");
  }

  public void postFlashEvent(IFlasherLogger.FlashEvents evt, Object msg) {
    switch (evt) {
      case COMPLETED:
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        logger.info("Flash End time (Success)" + System.currentTimeMillis());
        gotoNextCard();
        break;
      case FAILED:
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Exception e = (Exception)msg;
        logger.log(Level.WARNING, "Flash Failure ", e);
        logger.info("Flash End time (Fail) " + System.currentTimeMillis());
        /*
         * This is the string compare that determines that the failure is a token mismatch case. It is used by this class to handle the special case 
         * of providing the Token Mismatch card instead of the typical failure card.
         */
        String failMessage = (e != null) ? e.getMessage() : null;
        // The token mismatch case is recognised only by this substring of the failure's message,
        // so a change to that message text in the flasher sends such failures to the generic
        // failure path instead. msg must be an Exception or null here, or the cast throws.
        if(failMessage != null && failMessage.contains("TOKEN MISMATCH: Failed to find match for")){
        	handleTokenFailCase();
        }
        else {
          handleFailCase();
        }
        break;
      case PERCENT_UPDATE:
        // msg must be an Integer for this event.
        int percent = ((Integer)msg).intValue();
        flashProgressCard.setPercent(percent);
        break;
      default:
        break;
    }
  }

}
