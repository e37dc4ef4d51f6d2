package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.BorderLayout;

import javax.swing.JButton;

/**
 * A step failed and the logs were saved; its button opens the support page ("launchHelp"), the
 * flow button closes the tool.
 */
public class FlashingFailedCard extends CardBase {
  private static final long serialVersionUID = 1L;

  public FlashingFailedCard(CardController controller) {
    super(controller, Messages.getString("FlashingFailedCard.0"));
    JButton supportBtn = new JButton(Messages.getString("FlashingFailedCard.1"));
    supportBtn.setActionCommand("launchHelp");
    supportBtn.addActionListener(controller);
    add(supportBtn, BorderLayout.SOUTH);
  }

  void cardShown() {
    controller.setFlowButton(Messages.getString("FlashingFailedCard.2"), true, true);
    controller.setSecondButton(Messages.getString("CardBase.1"), false);
    controller.setBackgroundImage(CardController.BACKGROUND_NORMAL);
  }
}
