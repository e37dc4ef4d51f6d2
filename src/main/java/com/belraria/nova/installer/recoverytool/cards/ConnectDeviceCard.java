package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

/**
 * Asks the user to plug the phone in and looks for it; the controller enables the flow button when
 * the search is over, found or not.
 */
public class ConnectDeviceCard extends CardBase {
  private static final long serialVersionUID = 1L;

  static final long DISCOVERY_TIMEOUT = 15000L;

  public ConnectDeviceCard(CardController controller) {
    super(controller, Messages.getString("ConnectDeviceCard.0"));
  }

  void cardShown() {
    controller.setFlowButton(Messages.getString("CardBase.0"), false, true);
    controller.setSecondButton(Messages.getString("CardBase.1"), true);
    controller.setBackgroundImage(CardController.BACKGROUND_DEVICE_ATTACH);
    controller.lookForDevice(DISCOVERY_TIMEOUT);
  }
}
