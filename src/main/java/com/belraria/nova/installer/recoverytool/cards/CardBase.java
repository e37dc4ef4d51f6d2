package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A step of the wizard: a see-through panel with the step's text. Each time the card layout shows
 * it, it becomes the controller's current card and sets up its buttons and background in
 * cardShown().
 */
abstract class CardBase extends JPanel implements ComponentListener {
  private static final long serialVersionUID = 1L;

  protected final CardController controller;
  protected final JLabel textLabel;

  CardBase(CardController controller, String text) {
    super(new BorderLayout());
    this.controller = controller;
    setOpaque(false);
    textLabel = new JLabel("<html>" + text + "</html>");
    textLabel.setVerticalAlignment(JLabel.TOP);
    add(textLabel, BorderLayout.CENTER);
    addComponentListener(this);
  }

  /**
   * Sets the buttons and background of the step and starts its work, if it has any.
   */
  abstract void cardShown();

  public void componentShown(ComponentEvent e) {
    controller.setCurrentCardState(this);
    cardShown();
  }

  public void componentHidden(ComponentEvent e) {
  }

  public void componentMoved(ComponentEvent e) {
  }

  public void componentResized(ComponentEvent e) {
  }
}
