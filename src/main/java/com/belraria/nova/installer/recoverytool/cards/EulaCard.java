/*
 * Wizard step that shows the licence text; the flow button, labelled from EulaCard.1, is enabled
 * at once, so the user can accept without waiting for any work.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

/**
 * Shows the licence; the flow button accepts it.
 */
public class EulaCard extends CardBase {
  private static final long serialVersionUID = 1L;

  public EulaCard(CardController controller) {
    super(controller, Messages.getString("EulaCard.0"));
  }

  void cardShown() {
    controller.setFlowButton(Messages.getString("EulaCard.1"), true, true);
    controller.setSecondButton(Messages.getString("CardBase.1"), true);
    controller.setBackgroundImage(CardController.BACKGROUND_NORMAL);
  }
}
