package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.BorderLayout;
import java.util.Locale;

import javax.swing.JComboBox;

/**
 * The first card: the user picks the language of the tool. Each pick fires "langPicker" to the
 * controller, which reads the picked locale back through getLocale().
 */
public class LanguagePickerCard extends CardBase {
  private static final long serialVersionUID = 1L;

  static final String[] LANGUAGES = { "English", "Espa\u00f1ol" };
  static final Locale[] LOCALES = { new Locale("en", "US"), new Locale("es", "US") };

  private final JComboBox<String> languageBox;

  public LanguagePickerCard(CardController controller) {
    super(controller, Messages.getString("LanguagePickerCard.0"));
    languageBox = new JComboBox<String>(LANGUAGES);
    languageBox.setActionCommand("langPicker");
    languageBox.addActionListener(controller);
    add(languageBox, BorderLayout.SOUTH);
    // This card is on show from the start, before any show event could tell it so.
    controller.setCurrentCardState(this);
    cardShown();
  }

  void cardShown() {
    resetFlowButton();
    controller.setSecondButton(Messages.getString("CardBase.1"), false);
    controller.setBackgroundImage(CardController.BACKGROUND_NORMAL);
  }

  /**
   * @return the locale of the picked language.
   */
  public Locale getLocale() {
    if (languageBox == null) {
      // still being built
      return super.getLocale();
    }
    return LOCALES[languageBox.getSelectedIndex()];
  }

  public void resetFlowButton() {
    controller.setFlowButton(Messages.getString("CardBase.0"), true, true);
  }
}
