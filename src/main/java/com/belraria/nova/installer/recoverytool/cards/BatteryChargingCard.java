/*
 * Wizard step that starts the controller's battery charge each time it is shown, and shows under
 * its text the level the controller reports.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * Charges the phone's battery to the level the flash needs, showing the level reached.
 */
public class BatteryChargingCard extends CardBase {
  private static final long serialVersionUID = 1L;

  /**
   * A space, not empty text, so the label keeps a line's height before the first level arrives.
   */
  private final JLabel levelLabel = new JLabel(" ");

  public BatteryChargingCard(CardController controller) {
    super(controller, Messages.getString("BatteryChargingCard.0"));
    add(levelLabel, BorderLayout.SOUTH);
  }

  void cardShown() {
    controller.setFlowButton(Messages.getString("CardBase.0"), false, true);
    controller.setSecondButton(Messages.getString("CardBase.1"), true);
    controller.setBackgroundImage(CardController.BACKGROUND_NO_WARNING_ICON);
    controller.startBatteryCharge();
  }

  /**
   * For 42 the label reads the BatteryChargingCard.1 text, a space, then "42%".
   */
  public void batterySetCurrent(int percent) {
    levelLabel.setText(Messages.getString("BatteryChargingCard.1") + " " + percent + "%");
  }
}
