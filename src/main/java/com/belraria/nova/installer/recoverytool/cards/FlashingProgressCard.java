/*
 * Wizard step that starts the controller's flash when shown, disables both buttons while the flash
 * runs, and shows under the step text the percentage the controller passes to setPercent.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * Flashes the phone, showing how far the flash has come.
 */
public class FlashingProgressCard extends CardBase {
  private static final long serialVersionUID = 1L;

  private final JLabel percentLabel = new JLabel("0%");

  public FlashingProgressCard(CardController controller) {
    super(controller, Messages.getString("FlashingProgressCard.0"));
    add(percentLabel, BorderLayout.SOUTH);
  }

  void cardShown() {
    controller.setFlowButton(Messages.getString("CardBase.0"), false, true);
    controller.setSecondButton(Messages.getString("CardBase.1"), false);
    controller.setBackgroundImage(CardController.BACKGROUND_NO_WARNING_ICON);
    // Started last, after both buttons are disabled.
    controller.startFlash();
  }

  /**
   * Prints the number as given: 73 shows as "73%".
   */
  public void setPercent(int percent) {
    percentLabel.setText(percent + "%");
  }
}
