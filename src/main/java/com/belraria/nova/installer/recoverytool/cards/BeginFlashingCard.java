package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

/**
 * Tells the user what is about to happen to the phone before the steps begin.
 */
public class BeginFlashingCard extends CardBase {
  private static final long serialVersionUID = 1L;

  public BeginFlashingCard(CardController controller) {
    super(controller, Messages.getString("BeginFlashingCard.0"));
  }

  void cardShown() {
    controller.setFlowButton(Messages.getString("BeginFlashingCard.1"), true, true);
    controller.setSecondButton(Messages.getString("CardBase.1"), true);
    controller.setBackgroundImage(CardController.BACKGROUND_NORMAL);
  }
}
