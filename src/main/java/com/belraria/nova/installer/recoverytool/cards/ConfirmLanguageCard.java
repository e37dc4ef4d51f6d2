package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.util.Locale;

/**
 * Asks the user to confirm the language; the second button goes back to the language picker.
 */
public class ConfirmLanguageCard extends CardBase {
  private static final long serialVersionUID = 1L;

  public ConfirmLanguageCard(CardController controller) {
    super(controller, Messages.getString("ConfirmLanguageCard.0") + " "
        + Locale.getDefault().getDisplayLanguage(Locale.getDefault()));
  }

  void cardShown() {
    controller.setFlowButton(Messages.getString("CardBase.0"), true, true);
    controller.setSecondButton(Messages.getString("ConfirmLanguageCard.1"), true);
    controller.setBackgroundImage(CardController.BACKGROUND_NORMAL);
  }
}
