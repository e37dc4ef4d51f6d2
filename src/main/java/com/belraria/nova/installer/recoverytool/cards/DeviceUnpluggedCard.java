package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

/**
 * The phone went away during a step; Next goes back to the connect card.
 */
public class DeviceUnpluggedCard extends CardBase {
  private static final long serialVersionUID = 1L;

  public DeviceUnpluggedCard(CardController controller) {
    super(controller, Messages.getString("DeviceUnpluggedCard.0"));
  }

  void cardShown() {
    controller.setFlowButton(Messages.getString("CardBase.0"), true, true);
    controller.setSecondButton(Messages.getString("CardBase.1"), true);
    controller.setBackgroundImage(CardController.BACKGROUND_DEVICE_ATTACH);
  }
}
