/*
 * Final wizard step after the flash: it enables the flow button, passing "GreenCheckboxButton"
 * where other cards pass a message text, and disables the second button.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

/**
 * The flash is done; the green check button closes the tool.
 */
public class EndFlashingCard extends CardBase {
  private static final long serialVersionUID = 1L;

  public EndFlashingCard(CardController controller) {
    super(controller, Messages.getString("EndFlashingCard.0"));
  }

  void cardShown() {
    controller.setFlowButton("GreenCheckboxButton", true, true);
    controller.setSecondButton(Messages.getString("CardBase.1"), false);
    // Same background as the charging and flashing steps.
    controller.setBackgroundImage(CardController.BACKGROUND_NO_WARNING_ICON);
  }
}
