package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

/**
 * Shown when no phone was found: tells the user how to start the phone in its recovery mode, and
 * looks for it again, so that Next carries the phone on to the battery charging step.
 */
public class BootiefyCard extends CardBase {
  private static final long serialVersionUID = 1L;

  static final long DISCOVERY_TIMEOUT = 60000L;

  public BootiefyCard(CardController controller) {
    super(controller, Messages.getString("BootiefyCard.0"));
  }

  void cardShown() {
    controller.setFlowButton(Messages.getString("CardBase.0"), true, true);
    controller.setSecondButton(Messages.getString("CardBase.1"), true);
    controller.setBackgroundImage(CardController.BACKGROUND_DEVICE_ATTACH);
    controller.lookForDevice(DISCOVERY_TIMEOUT);
  }
}
