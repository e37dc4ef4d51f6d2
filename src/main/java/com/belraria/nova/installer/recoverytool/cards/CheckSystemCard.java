package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import javax.swing.SwingUtilities;

/**
 * Checks this computer (the novacom drivers); the controller moves on when the check is done.
 */
public class CheckSystemCard extends CardBase {
  private static final long serialVersionUID = 1L;

  public CheckSystemCard(CardController controller) {
    super(controller, Messages.getString("CheckSystemCard.0"));
  }

  void cardShown() {
    controller.setFlowButton(Messages.getString("CardBase.0"), false, true);
    controller.setSecondButton(Messages.getString("CardBase.1"), true);
    controller.setBackgroundImage(CardController.BACKGROUND_NORMAL);
    // Queued behind the button and background changes, so the card is painted before the check
    // starts.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        controller.startCheckSystem();
      }
    });
  }
}
