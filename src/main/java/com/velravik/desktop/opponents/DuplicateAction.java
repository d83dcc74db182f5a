/*
 * A popup-menu action that, when fired, calls the manager's editSelected, so it copies the
 * selected opponent or creates one from the selected group.
 */
package com.velravik.desktop.opponents;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DuplicateAction extends AbstractAction {
   final OpponentManager manager;

   @Override
   public void actionPerformed(ActionEvent event) {
      this.manager.editSelected();
   }

   DuplicateAction(OpponentManager manager, String name) {
      super(name);
      this.manager = manager;
   }
}
