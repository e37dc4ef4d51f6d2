package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.BorderLayout;

import javax.swing.JButton;

/**
 * The phone does not match the build this tool carries; its button opens the page that explains it
 * ("launchTokenMismatchHelp"), the flow button closes the tool.
 */
public class TokenMismatchFailedCard extends CardBase {
  private static final long serialVersionUID = 1L;

  public TokenMismatchFailedCard(CardController controller) {
    super(controller, Messages.getString("TokenMismatchFailedCard.0"));
    JButton helpBtn = new JButton(Messages.getString("TokenMismatchFailedCard.1"));
    helpBtn.setActionCommand("launchTokenMismatchHelp");
    helpBtn.addActionListener(controller);
    add(helpBtn, BorderLayout.SOUTH);
  }

  void cardShown() {
    controller.setFlowButton(Messages.getString("FlashingFailedCard.2"), true, true);
    controller.setSecondButton(Messages.getString("CardBase.1"), false);
    controller.setBackgroundImage(CardController.BACKGROUND_NORMAL);
  }
}
