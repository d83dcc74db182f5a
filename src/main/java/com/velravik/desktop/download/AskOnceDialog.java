/*
 * Builds a one-column panel with the feed's question text and adds an e-mail field only for the
 * e-mail question. It then blocks in a modal yes/no dialog inside the constructor, so the answer
 * is ready once the object exists.
 */
package com.velravik.desktop.download;

import com.velravik.desktop.app.Messages;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The question the update feed asks once ({@code <ask_once name>}): whether to register
 * ({@link RegistrationCheck#REGISTER_KEY}) or to get e-mail about updates
 * ({@link RegistrationCheck#EMAIL_UPDATES_KEY}), the latter with the address to send to.
 */
public class AskOnceDialog
{
  /**
   * Prefilled with the saved address, 28 columns wide.
   */
  private final JTextField emailField = new JTextField(Messages.getSavedEmail(), 28);

  private final boolean accepted;

  /** Asks the question named by the feed and waits for the answer. */
  public AskOnceDialog(Component parent, String askOnceName)
  {
    // One column, as many rows as components, 4 pixels between rows.
    JPanel panel = new JPanel(new java.awt.GridLayout(0, 1, 0, 4));
    panel.add(new JLabel(Messages.getString("AskOnce." + askOnceName)));
    if (RegistrationCheck.EMAIL_UPDATES_KEY.equals(askOnceName))
    {
      panel.add(new JLabel(Messages.getString("AskOnce.Email")));
      panel.add(emailField);
    }
    accepted = JOptionPane.showConfirmDialog(parent, panel, Messages.getProductName(),
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    // A blank field saves nothing; for the register question the field is hidden, so it still
    // holds the prefilled address.
    if (accepted && emailField.getText().trim().length() > 0)
    {
      Messages.saveEmail(emailField.getText().trim());
    }
  }

  /** Whether the user answered yes. */
  public boolean isAccepted()
  {
    return accepted;
  }

  public JTextField getEmailField()
  {
    return emailField;
  }
}
