/*
 * Shows opponent profiles in a tree with Limit and No Limit categories, each holding group nodes
 * that hold opponent nodes, and shows an editor for the selected opponent in the settings panel
 * beside it. The tree is built lazily on first access: group nodes come from every profile,
 * opponent nodes only from the built-in ones, and the first built-in opponent is selected. Buttons
 * and a rebuilt-per-click popup menu create, duplicate, delete, import and export profiles,
 * writing files and adding or removing nodes. Selection is tracked in selectedNode and
 * previousNode through setCurrentSelection, and suppressSelection mutes the tree listener while
 * nodes are removed. The static open methods build a window and wait in a secondary event loop
 * until it closes.
 */
package com.velravik.desktop.opponents;

import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.common.IconButton;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.util.NameRegistry;
import com.velravik.desktop.util.ProfileFileFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The constructor makes the frame visible, so creating an instance opens the window at once.
 */
public class OpponentManager extends JFrame {
   private JButton createButton;
   private JButton deleteButton;
   private JButton importButton;
   private JButton exportButton;
   private JComboBox comboBox;
   private JFrame parentFrame;
   /**
    * Replaced on every showOpponent call, even by an invalid editor; after the window closes,
    * editOpponent reads the last one to report the result.
    */
   private GameTable profileEditor = null;
   private JPanel settingsPanel;
   private JTree opponentTree;
   private DefaultTreeModel treeModel;
   /**
    * rootNode is hidden, so limitNode and noLimitNode show as the top-level entries, Limit first
    * because it is added first.
    */
   private CategoryNode rootNode;
   private CategoryNode noLimitNode;
   private CategoryNode limitNode;
   /**
    * Static, so every window shares the list that the most recent loadTree call loaded; entry 0 is
    * the fallback selection, so an empty list makes get(0) throw IndexOutOfBoundsException.
    */
   private static ArrayList opponents;
   /**
    * Every group node made by createGroupNode, searched by name in findGroupNode so that each
    * group name gets one node.
    */
   private ArrayList groupNodes;
   /**
    * previousNode is the node that was current before the latest change through
    * setCurrentSelection; it is the target that reselectPrevious and deleteOpponentNamed look at.
    */
   private DefaultMutableTreeNode previousNode;
   private DefaultMutableTreeNode selectedNode;
   // Set while nodes are removed so that tree selection events are ignored.
   boolean suppressSelection = false;

   public OpponentManager(JFrame parent) {
      this.setTitle(Messages.getString("OpponentManager.OpponentProfileManagerHeading"));
      // Building the content builds the tree, which loads the profiles and shows the first
      // built-in opponent, so an editor is already in place before setVisible.
      this.getContentPane().add(this.buildContentPanel());
      this.setIconImage(Messages.icon);
      Messages.register("OPPS_WINDOW", this);

      class WindowCloser extends WindowAdapter {
         @Override
         public void windowClosing(WindowEvent event) {
            // Any open editor is committed before the frame is disposed; dispose then fires
            // windowClosed, which is what ends the secondary loop in editOpponent.
            if (OpponentManager.this.getProfileEditor() != null) {
               OpponentManager.this.getProfileEditor().commit();
            }

            if (Messages.isAnimationEnabled()) {
               ImageLoader.pause(100L);
            }

            OpponentManager.this.dispose();
         }
      }

      this.addWindowListener(new WindowCloser());
      ImageLoader.track(this);
      this.setVisible(true);
      Messages.onWindowReady();
   }

   private JPanel buildContentPanel() {
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      // The chooser panel is built first, and building it fills the lazily created settings panel
      // with the first editor, so the panel added next is already populated.
      panel.add(this.buildChooserPanel(), "West");
      panel.add(this.getSettingsPanel(), "Center");
      panel.setPreferredSize(new Dimension(760, 550));
      return panel;
   }

   /**
    * JFrame.setVisible does not block, so this waits, with events still handled, until the window
    * is closed; the result is then whether the editor current at closing saved its edits.
    */
   private static boolean editOpponent(Opponent opponent) {
      // Constructing opens the window and selects the first built-in opponent; a given opponent
      // then replaces that selection when selectOpponent finds its node.
      OpponentManager manager = new OpponentManager((JFrame)null);
      if (opponent != null) {
         manager.selectOpponent(opponent);
      }

      // The secondary loop keeps dispatching events while this call waits, so the window stays
      // usable; enter returns only once windowClosed calls exit.
      SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();

      class CloseWaiter extends WindowAdapter {
         @Override
         public void windowClosed(WindowEvent event) {
            loop.exit();
         }
      }

      manager.addWindowListener(new CloseWaiter());
      loop.enter();
      return manager.profileEditor != null && manager.profileEditor.isAccepted();
   }

   private JPanel getSettingsPanel() {
      // Created on first call; both showOpponent and buildContentPanel go through this getter, so
      // they always share one panel.
      if (this.settingsPanel == null) {
         this.settingsPanel = new JPanel();
         this.settingsPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("OpponentManager.SettingsTitle")));
      }

      return this.settingsPanel;
   }

   private JPanel buildChooserPanel() {
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(BorderFactory.createTitledBorder(Messages.getString("OpponentManager.ChooseOpponentTitle")));
      panel.add(this.buildButtonPanel(), "West");
      panel.add(this.buildTreePane(), "Center");
      return panel;
   }

   private JPanel buildButtonPanel() {
      JPanel panel = new JPanel();
      // Axis 1 is BoxLayout.Y_AXIS, stacking the buttons vertically; the 25-pixel strut separates
      // create and delete from import and export.
      panel.setLayout(new BoxLayout(panel, 1));
      panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 6));
      panel.add(this.getCreateButton());
      panel.add(Box.createVerticalStrut(5));
      panel.add(this.getDeleteButton());
      panel.add(Box.createVerticalStrut(25));
      panel.add(this.getImportButton());
      panel.add(Box.createVerticalStrut(5));
      panel.add(this.getExportButton());
      return panel;
   }

   private JButton getCreateButton() {
      if (this.createButton == null) {
         // The create button runs editSelected, the same as the Duplicate menu item, so on an
         // opponent node it copies the opponent and on a group node it creates from that group's
         // first profile.
         this.createButton = new IconButton("plus.png", Messages.getString("OpponentManager.CreateDescription"));

         class CreateListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent event) {
               OpponentManager.this.editSelected();
            }
         }

         this.createButton.addActionListener(new CreateListener());
      }

      return this.createButton;
   }

   private JButton getDeleteButton() {
      if (this.deleteButton == null) {
         this.deleteButton = new IconButton("del.png", Messages.getString("OpponentManager.DeleteDescription"));

         class DeleteListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent event) {
               OpponentManager.this.confirmDeleteSelected();
            }
         }

         this.deleteButton.addActionListener(new DeleteListener());
      }

      return this.deleteButton;
   }

   private JButton getImportButton() {
      if (this.importButton == null) {
         this.importButton = new IconButton("import.png", Messages.getString("OpponentManager.ImportDescription"));

         class ImportListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent event) {
               OpponentManager.this.importOpponent();
            }
         }

         this.importButton.addActionListener(new ImportListener());
      }

      return this.importButton;
   }

   private JButton getExportButton() {
      if (this.exportButton == null) {
         this.exportButton = new IconButton("export.png", Messages.getString("OpponentManager.ExportDescription"));

         class ExportListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent event) {
               OpponentManager.this.exportSelected();
            }
         }

         this.exportButton.addActionListener(new ExportListener());
      }

      return this.exportButton;
   }

   private JScrollPane buildTreePane() {
      JScrollPane pane = new JScrollPane(this.getOpponentTree());
      pane.setMinimumSize(new Dimension(170, 200));
      pane.setPreferredSize(new Dimension(170, 200));
      pane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 3, 5, 3), BorderFactory.createLineBorder(Color.GRAY)));
      return pane;
   }

   private JTree getOpponentTree() {
      if (this.opponentTree == null) {
         // The model exists before the tree, and loadTree runs before any listener is attached, so
         // the selections that createGroupNode sets while loading trigger no selection handling.
         this.opponentTree = new JTree(this.getTreeModel());
         this.loadTree();

         class SelectionHandler implements TreeSelectionListener {
            @Override
            public void valueChanged(TreeSelectionEvent event) {
               // While suppressSelection is set, removals that change the selection do not commit
               // or rebuild the editor.
               if (!OpponentManager.this.suppressSelection) {
                  OpponentManager.this.onSelectionChanged();
               }

            }
         }

         this.opponentTree.addTreeSelectionListener(new SelectionHandler());
         class TreeMouseHandler implements MouseListener {
            @Override
            public void mouseClicked(MouseEvent event) {
               // Clicks only open the popup; node selection for a right click is done earlier, in
               // mousePressed.
               OpponentManager.this.showContextMenu(event);
            }

            @Override
            public void mousePressed(MouseEvent event) {
               // Button 3 is the right button; a right press selects the row under the pointer
               // first, so the popup opened on the click acts on that node.
               if (event.getButton() == 3) {
                  int row = OpponentManager.this.opponentTree.getRowForLocation(event.getX(), event.getY());
                  TreePath path = OpponentManager.this.opponentTree.getPathForLocation(event.getX(), event.getY());
                  // getRowForLocation returns -1 when no row is under the point, and in that case
                  // path would be null, so path is dereferenced only inside this check.
                  if (row != -1) {
                     TreeNode node = (TreeNode)path.getLastPathComponent();
                     OpponentManager.this.selectNode((DefaultMutableTreeNode)node);
                     if (node instanceof OpponentNode) {
                        // When the press changes the selection, selectNode has already fired the
                        // listener, which made node current; setCurrentSelection then sees no
                        // change and keeps previousNode as the listener set it.
                        OpponentManager.this.setCurrentSelection((OpponentNode)node);
                        if (OpponentManager.this.getProfileEditor() != null) {
                           OpponentManager.this.getProfileEditor().commit();
                        }

                        OpponentManager.this.showOpponent(((OpponentNode)OpponentManager.this.selectedNode).getOpponent());
                     }
                  }
               }

            }

            @Override
            public void mouseReleased(MouseEvent event) {
            }

            @Override
            public void mouseEntered(MouseEvent event) {
            }

            @Override
            public void mouseExited(MouseEvent event) {
            }
         }

         this.opponentTree.addMouseListener(new TreeMouseHandler());
         this.opponentTree.setRootVisible(false);
         // Mode 1 is TreeSelectionModel.SINGLE_TREE_SELECTION, so getLastSelectedPathComponent is
         // the only selected node.
         this.opponentTree.getSelectionModel().setSelectionMode(1);
         // selectOpponent finds this opponent only if it has a group and a node by that name;
         // otherwise nothing is selected and no editor is shown.
         this.selectOpponent((Opponent)opponents.get(0));
      }

      return this.opponentTree;
   }

   private void showContextMenu(MouseEvent event) {
      // Only the right button opens the menu, and only when it has components.
      if (event.getButton() == 3) {
         JPopupMenu menu = this.buildContextMenu();
         if (menu.getComponents().length > 0) {
            menu.show(this.opponentTree, event.getX(), event.getY());
         }
      }

   }

   private DefaultTreeModel getTreeModel() {
      if (this.treeModel == null) {
         this.rootNode = new CategoryNode(Messages.getString("OpponentManager.Opponents"));
         this.noLimitNode = new CategoryNode(Messages.getString("OpponentManager.NoLimit"));
         this.limitNode = new CategoryNode(Messages.getString("OpponentManager.Limit"));
         this.rootNode.add(this.limitNode);
         this.rootNode.add(this.noLimitNode);
         this.treeModel = new DefaultTreeModel(this.rootNode);
      }

      return this.treeModel;
   }

   protected void showOpponent(Opponent opponent) {
      if (opponent != null) {
         // A fresh editor is built each time; when it is not valid the code falls back to the
         // first built-in opponent through selectOpponent, which calls this method again for that
         // opponent.
         this.profileEditor = new GameTable(opponent, this);
         if (!this.profileEditor.isValid()) {
            this.selectOpponent((Opponent)opponents.get(0));
         } else {
            this.getSettingsPanel().removeAll();
            this.getSettingsPanel().add(this.profileEditor.panel);
            // Container.validateTree must run while holding the tree lock; doLayout and repaint
            // then show the swapped-in editor panel.
            synchronized(this.getTreeLock()) {
               this.validateTree();
            }

            this.doLayout();
            this.repaint();
         }
      }
   }

   /**
    * On a group node, this creates a new opponent from the first profile file of that group, based
    * on a localized "Unknown" name; a group with no profile file left creates nothing. On an
    * opponent node, it duplicates that opponent under its own name. Category nodes do nothing.
    */
   final void editSelected() {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)this.getOpponentTree().getLastSelectedPathComponent();
      if (node != null) {
         if (node instanceof GroupNode) {
            GroupNode group = (GroupNode)node;
            Opponent template = this.findOpponentFile(group.getName());
            if (template != null) {
               this.saveNewOpponent(template, Messages.getString("OpponentManager.Unknown"));
            }
         }

         if (node instanceof OpponentNode) {
            OpponentNode opponentNode = (OpponentNode)node;
            // The copy keeps the source's name as base, so saveNewOpponent appends a suffix when
            // that name is taken, for example "Bob" becoming "Bob-0".
            Opponent copy = new Opponent(opponentNode.getOpponent());
            this.saveNewOpponent(copy, copy.getName());
         }

      }
   }

   /**
    * Writes the template's preferences under a free name to name.pd in the profile directory, then
    * adds and selects the new opponent in the tree.
    */
   private void saveNewOpponent(Opponent template, String baseName) {
      // Bases of 10 or more characters are cut to 9, so base, dash and two digits fit the
      // 12-character limit: "Aggressive1" (11) becomes "Aggressiv", whose last try "Aggressiv-99"
      // is exactly 12.
      if (baseName.length() >= 10) {
         baseName = baseName.substring(0, 9);
      }

      String name = new String(baseName);
      int suffix = 0;

      // The bare name is tried first, then base-0, base-1 and so on up to base-99. The suffix
      // always goes onto the base, so the suffixes never pile up.
      while((!isValidName(name, 1, 12) || !Messages.isNameAvailable(name)) && suffix < 100) {
         name = new String(baseName + "-" + suffix);
         ++suffix;
      }

      // When no suffix gives a valid free name, for example because the base holds a character a
      // name cannot have, the user is asked for one; cancelling creates nothing.
      name = this.promptValidName(name);
      if (name == null) {
         return;
      }

      NameRegistry.instance.removeLookup(name);
      // Preferences are read from the template's file, only PLAYER_NAME is changed, and the result
      // is saved under the new name's file.
      Preferences prefs = new Preferences(template.getFilePath());
      prefs.setPreference("PLAYER_NAME", name);
      prefs.savePreferences(new File(Messages.getProfileDirectory(), name + ".pd"));
      // addOpponentNode selects the new node, which through the selection listener shows its
      // editor.
      this.addOpponentNode(new Opponent(prefs.getFileName(), name));
   }

   private void exportSelected() {
      // Committing first means the exported file reflects the editor's current edits.
      if (this.getProfileEditor() != null) {
         this.getProfileEditor().commit();
      }

      DefaultMutableTreeNode node = this.getSelectedNode();
      if (node != null) {
         // Only opponent nodes export; group and category selections do nothing.
         if (node instanceof OpponentNode) {
            OpponentNode opponentNode = (OpponentNode)node;
            Opponent opponent = opponentNode.getOpponent();
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new ProfileFileFilter());
            // The chooser starts on the opponent's own file path; result 0 is
            // JFileChooser.APPROVE_OPTION, so cancelling or an error writes nothing.
            chooser.setSelectedFile(new File(opponent.getFilePath()));
            int result = chooser.showSaveDialog(this);
            if (result == 0) {
               File selectedFile = chooser.getSelectedFile();
               if (selectedFile != null) {
                  // The chosen file receives a copy's preferences.
                  Opponent copy = new Opponent(opponent);
                  copy.getPreferences().savePreferences(selectedFile.getPath());
               }
            }
         }

      }
   }

   private void importOpponent() {
      if (this.getProfileEditor() != null) {
         this.getProfileEditor().commit();
      }

      JFileChooser chooser = new JFileChooser();
      chooser.setFileFilter(new ProfileFileFilter());
      int result = chooser.showOpenDialog(this);
      if (result == 0) {
         File selectedFile = chooser.getSelectedFile();
         if (selectedFile != null) {
            // A file without a group name is rejected as a bad file, because findOrCreateGroup
            // could not place it under any group.
            Opponent opponent = new Opponent(selectedFile.getPath());
            if (opponent != null && opponent.getGroupName() != null) {
               // Cancelling the name prompt aborts before the file is renamed or moved.
               String name = this.promptValidName(opponent.getName());
               if (name == null) {
                  return;
               }

               opponent.setName(name);
               // The file is moved into the profile directory before the node is added, so the
               // tree entry refers to the moved profile.
               opponent.moveToDirectory(Messages.getProfileDirectory());
               if (!this.addOpponentNode(opponent)) {
                  // Message type 0 is JOptionPane.ERROR_MESSAGE.
                  JOptionPane.showMessageDialog(this, Messages.getString("OpponentManager.ErrorInvalidOpponentFile"), Messages.getString("OpponentManager.ErrorImportingOpponent"), 0);
               }
            } else {
               JOptionPane.showMessageDialog(this, Messages.getString("OpponentManager.ErrorBadOpponentFile"), Messages.getString("OpponentManager.ErrorImportingOpponent"), 0);
            }
         } else {
            JOptionPane.showMessageDialog(this, Messages.getString("OpponentManager.ErrorBadOpponentFile"), Messages.getString("OpponentManager.ErrorImportingOpponent"), 0);
         }
      }

   }

   /**
    * Deletes the opponent with this name when it is the selected node or the previously selected
    * one, from the tree and from disk, and then returns true. Otherwise nothing is deleted and it
    * returns false.
    */
   public boolean deleteOpponentNamed(String name) {
      // With nothing selected this returns false at once, even when previousNode matches the name.
      DefaultMutableTreeNode node = this.getSelectedNode();
      if (node == null) {
         return false;
      } else {
         if (node instanceof OpponentNode) {
            OpponentNode opponentNode = (OpponentNode)node;
            // When the selected node and previousNode both match, the selected one is deleted.
            if (name.equals(opponentNode.getOpponent().getName())) {
               this.deleteSelectedOpponent();
               return true;
            }
         }

         if (this.previousNode instanceof OpponentNode && name.equals(((OpponentNode)this.previousNode).getOpponent().getName())) {
            this.removePreviousOpponent();
            return true;
         }

         return false;
      }
   }

   private void removePreviousOpponent() {
      if (this.previousNode instanceof OpponentNode) {
         // The flag is raised before the node is removed and lowered only after the profile
         // reload, so the whole removal runs without onSelectionChanged.
         this.suppressSelection = true;
         Opponent opponent = ((OpponentNode)this.previousNode).getOpponent();
         // The node leaves the tree and previousNode is cleared before the file is deleted, and
         // the session's profile list is reloaded last.
         this.getTreeModel().removeNodeFromParent(this.previousNode);
         this.previousNode = null;
         opponent.deleteFile();
         AppController.getInstance().getSession().getProfiles().reload();
         this.suppressSelection = false;
      }

   }

   private void deleteSelectedOpponent() {
      DefaultMutableTreeNode node = this.getSelectedNode();
      if (node != null) {
         if (node instanceof OpponentNode) {
            // Same sequence as removePreviousOpponent, but for the selected node: selectedNode is
            // nulled and previousNode is kept, so reselectPrevious can go back to it.
            this.suppressSelection = true;
            OpponentNode opponentNode = (OpponentNode)node;
            Opponent opponent = opponentNode.getOpponent();
            this.getTreeModel().removeNodeFromParent(opponentNode);
            this.selectedNode = null;
            opponent.deleteFile();
            AppController.getInstance().getSession().getProfiles().reload();
            this.suppressSelection = false;
         }

      }
   }

   /**
    * Restores the selection that was current before the last change, for example after a delete.
    * There is then no earlier one to go back to.
    */
   private void reselectPrevious() {
      if (this.previousNode != null) {
         // selectNode fires the listener; since selectedNode is null after a delete,
         // onSelectionChanged skips setCurrentSelection, sets selectedNode and shows the opponent,
         // and the assignment below matches it.
         this.selectNode(this.previousNode);
         this.selectedNode = this.previousNode;
         this.previousNode = null;
      }

   }

   private void onSelectionChanged() {
      // previousNode moves here only when the outgoing node is an opponent, so leaving a group or
      // category keeps the older previousNode.
      if (this.selectedNode instanceof OpponentNode) {
         this.setCurrentSelection(this.getSelectedNode());
      }

      // selectedNode is taken straight from the tree; selectNode then refreshes the button states
      // for it.
      this.selectedNode = this.getSelectedNode();
      if (this.selectedNode != null) {
         this.selectNode(this.selectedNode);
         if (this.selectedNode instanceof OpponentNode) {
            // The outgoing editor is committed before showOpponent replaces profileEditor with one
            // for the new opponent.
            if (this.getProfileEditor() != null) {
               this.getProfileEditor().commit();
            }

            this.showOpponent(((OpponentNode)this.selectedNode).getOpponent());
         }

      }
   }

   private void confirmDeleteSelected() {
      DefaultMutableTreeNode node = this.getSelectedNode();
      if (node != null) {
         // The dialog opens when online, or when offline only if offline use is allowed.
         if (!AppController.getInstance().isOnlineMode() && AppController.getInstance().isOfflineAllowed() || AppController.getInstance().isOnlineMode()) {
            Opponent opponent = ((OpponentNode)node).getOpponent();
            // Option type 0 is YES_NO_OPTION and an answer of 0 is YES_OPTION; after a confirmed
            // delete the previous selection is restored.
            int answer = JOptionPane.showConfirmDialog(this, Messages.format("OpponentManager.DeleteOpponentDescriptionPattern", new Object[]{opponent.getName()}), Messages.getString("OpponentManager.DeleteOpponent"), 0);
            if (answer == 0) {
               this.deleteSelectedOpponent();
               this.reselectPrevious();
            }

            // Offline, profiles are saved once the dialog closes, whether or not the delete was
            // confirmed.
            if (!AppController.getInstance().isOnlineMode()) {
               AppController.getInstance().saveProfiles();
            }

         }
      }
   }

   public GameTable getProfileEditor() {
      return this.profileEditor;
   }

   /**
    * Rebuilt on each right click, so each item's enabled state follows the selection at that
    * moment.
    */
   private JPopupMenu buildContextMenu() {
      JPopupMenu menu = new JPopupMenu();
      menu.add(this.createDuplicateAction());
      menu.add(this.createDeleteAction());
      menu.add(this.createExportAction());
      return menu;
   }

   private Action createDuplicateAction() {
      // Duplicate is enabled on opponent and group nodes, matching the two cases editSelected
      // handles.
      DuplicateAction action = new DuplicateAction(this, "Duplicate");
      action.putValue("SmallIcon", new ImageIcon(Messages.getResource("pix/toolbar/add.png").getPath()));
      action.putValue("ShortDescription", Messages.getString("OpponentManager.CopyOpponent"));
      action.setEnabled(this.getSelectedNode() instanceof OpponentNode || this.getSelectedNode() instanceof GroupNode);
      return action;
   }

   private Action createDeleteAction() {
      class DeleteAction extends AbstractAction {
         @Override
         public void actionPerformed(ActionEvent event) {
            OpponentManager.this.confirmDeleteSelected();
         }

         DeleteAction(String name) {
            super(name);
         }
      }

      DeleteAction action = new DeleteAction("Delete");
      // This icon is loaded from a path relative to the working directory, while the other items
      // resolve theirs through Messages.getResource.
      action.putValue("SmallIcon", new ImageIcon("data/pix/toolbar/del.png"));
      action.putValue("ShortDescription", Messages.getString("OpponentManager.DeleteOpponentFromDisk"));
      action.setEnabled(this.getSelectedNode() instanceof OpponentNode);
      return action;
   }

   private Action createImportAction() {
      class ImportAction extends AbstractAction {
         @Override
         public void actionPerformed(ActionEvent event) {
            OpponentManager.this.importOpponent();
         }

         ImportAction(String name) {
            super(name);
         }
      }

      ImportAction action = new ImportAction("Import");
      action.putValue("SmallIcon", new ImageIcon(Messages.getResource("pix/toolbar/import.png").getPath()));
      action.putValue("ShortDescription", Messages.getString("OpponentManager.ImportFromDisk"));
      action.setEnabled(true);
      return action;
   }

   private Action createExportAction() {
      class ExportAction extends AbstractAction {
         @Override
         public void actionPerformed(ActionEvent event) {
            OpponentManager.this.exportSelected();
         }

         ExportAction(String name) {
            super(name);
         }
      }

      ExportAction action = new ExportAction("Export");
      action.putValue("SmallIcon", new ImageIcon(Messages.getResource("pix/toolbar/export.png").getPath()));
      action.putValue("ShortDescription", Messages.getString("OpponentManager.ExportToDisk"));
      action.setEnabled(this.getSelectedNode() instanceof OpponentNode);
      return action;
   }

   /**
    * Needs a non-null opponent. It picks the category by isNoLimit, the group by group name and
    * the node by opponent name; the first match is selected and shown, and with no match nothing
    * changes.
    */
   private void selectOpponent(Opponent opponent) {
      CategoryNode category;
      if (opponent.isNoLimit()) {
         category = this.noLimitNode;
      } else {
         category = this.limitNode;
      }

      int groupCount = this.getTreeModel().getChildCount(category);

      for(int i = 0; i < groupCount; ++i) {
         DefaultMutableTreeNode child = (DefaultMutableTreeNode)this.getTreeModel().getChild(category, i);
         if (child instanceof GroupNode) {
            GroupNode group = (GroupNode)child;
            String groupName = group.getName();
            if (groupName != null && groupName.equals(opponent.getGroupName())) {
               for(int j = 0; j < this.getTreeModel().getChildCount(group); ++j) {
                  DefaultMutableTreeNode groupChild = (DefaultMutableTreeNode)this.getTreeModel().getChild(group, j);
                  if (groupChild instanceof OpponentNode) {
                     OpponentNode opponentNode = (OpponentNode)groupChild;
                     Opponent candidate = opponentNode.getOpponent();
                     if (candidate.getName().equals(opponent.getName())) {
                        this.selectNode(groupChild);
                        this.showOpponent(candidate);
                        return;
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Opens on the default selection, the first built-in opponent, and blocks until the window
    * closes.
    */
   public static boolean openNewEditor() {
      return editOpponent((Opponent)null);
   }

   /**
    * Returns false without opening a window when no opponent loads by that name.
    */
   public static boolean openOpponentByName(String name) {
      Opponent opponent = Opponent.loadOpponent(name);
      return opponent != null ? editOpponent(opponent) : false;
   }

   public static boolean openOpponent(Opponent opponent) {
      return editOpponent(opponent);
   }

   /**
    * Makes sure the named opponent has a profile in the profile folder, where the user's edits are
    * kept: a built-in opponent's profile is copied there. False when there is no such opponent.
    */
   public static boolean ensureProfile(String name) {
      if (name == null) {
         return false;
      }
      File own = new File(Messages.getOpponentDirectory(), name + ".pd");
      if (own.isFile()) {
         return true;
      }
      Opponent opponent = Opponent.find(name);
      if (opponent == null) {
         return false;
      }
      opponent.saveAs(name);
      // The file is checked again after saving, so a save that leaves no file reports false.
      return own.isFile();
   }

   // Keeps asking until the name is valid and free, or the user cancels (null).
   private String promptValidName(String name) {
      // An invalid name is asked for again first, then a taken one; the loop rechecks both because
      // a new answer may fail either, and null from a cancelled prompt ends it.
      while(name != null && (!isValidName(name, 1, 12) || !Messages.isNameAvailable(name))) {
         if (!isValidName(name, 1, 12)) {
            name = this.promptInput(Messages.getString("OpponentManager.ErrorShortCharacters"), name);
         }

         if (name != null && !Messages.isNameAvailable(name)) {
            name = this.promptInput(Messages.getString("OpponentManager.ErrorInUse"), name);
         }
      }

      return name;
   }

   /**
    * Returns the typed text, or null when the dialog is cancelled.
    */
   public String promptInput(String message, String initialValue) {
      return JOptionPane.showInputDialog(this, message, initialValue);
   }

   /**
    * Creates a group node for each group name found among all profiles, so groups show even when
    * no built-in opponent belongs to them; no opponent nodes are added here.
    */
   private void addMissingGroups() {
      ArrayList all = Opponent.loadAll();

      for(int i = 0; i < all.size(); ++i) {
         Opponent opponent = (Opponent)all.get(i);
         String groupName = opponent.getGroupName();
         if (groupName != null && this.findGroupNode(groupName) == null) {
            this.createGroupNode(groupName, opponent.isNoLimit());
         }
      }

   }

   /**
    * Groups come first so built-in opponents find their group already placed; opponents without a
    * group name get no node, and the shared static list is replaced.
    */
   private void loadTree() {
      this.addMissingGroups();
      opponents = Opponent.loadBuiltIn();

      for(int i = 0; i < opponents.size(); ++i) {
         Opponent opponent = (Opponent)opponents.get(i);
         if (opponent.getGroupName() != null) {
            this.insertOpponentNode(opponent);
         }
      }

   }

   /**
    * Appends the node at the end of its group and selects it; returns false only when the opponent
    * has no group name.
    */
   public boolean addOpponentNode(Opponent opponent) {
      OpponentNode node = new OpponentNode(opponent);
      GroupNode group = this.findOrCreateGroup(opponent);
      if (group != null) {
         this.getTreeModel().insertNodeInto(node, group, group.getChildCount());
         this.selectNode(node);
         // selectNode has already fired the listener unless suppressed, so this only changes the
         // selection history when that listener did not run.
         this.setCurrentSelection(node);
         return true;
      } else {
         return false;
      }
   }

   private void setCurrentSelection(DefaultMutableTreeNode node) {
      // Re-selecting the node that is already current leaves previousNode unchanged, so the
      // history is not lost.
      if (this.selectedNode != node) {
         this.previousNode = this.selectedNode;
      }

      this.selectedNode = node;
   }

   private void selectNode(DefaultMutableTreeNode node) {
      // scrollPathToVisible expands the parent nodes; setSelectionPath fires the selection
      // listener only when the selection actually changes.
      TreePath path = new TreePath(node.getPath());
      this.getOpponentTree().scrollPathToVisible(path);
      this.getOpponentTree().setSelectionPath(path);
      // Delete and export apply only to opponents; create is disabled only on categories, since
      // editSelected does nothing there.
      this.getDeleteButton().setEnabled(node instanceof OpponentNode);
      this.getExportButton().setEnabled(node instanceof OpponentNode);
      this.getCreateButton().setEnabled(!(node instanceof CategoryNode));
   }

   /**
    * Same insert as addOpponentNode but without selecting, which is what loadTree uses so that
    * loading shows no editor per opponent.
    */
   public void insertOpponentNode(Opponent opponent) {
      OpponentNode node = new OpponentNode(opponent);
      GroupNode group = this.findOrCreateGroup(opponent);
      if (group != null) {
         this.getTreeModel().insertNodeInto(node, group, group.getChildCount());
      }

   }

   /**
    * Returns the existing group with this name, or a new one under the category given by
    * isNoLimit; a group already placed in one category is reused even for an opponent of the
    * other.
    */
   private GroupNode findOrCreateGroup(Opponent opponent) {
      if (opponent.getGroupName() == null) {
         return null;
      }

      String groupName = opponent.getGroupName();

      assert groupName != null;

      GroupNode group = this.findGroupNode(groupName);
      return group != null ? group : this.createGroupNode(groupName, opponent.isNoLimit());
   }

   private GroupNode findGroupNode(String groupName) {
      // A linear search by name; groupName must not be null since equals is called on it.
      for(int i = 0; i < this.getGroupNodes().size(); ++i) {
         GroupNode group = (GroupNode)this.getGroupNodes().get(i);
         if (groupName.equals(group.getName())) {
            return group;
         }
      }

      return null;
   }

   private GroupNode createGroupNode(String groupName, boolean noLimit) {
      GroupNode group = new GroupNode(groupName);
      // The group is registered before insertion so later lookups find it, then appended as the
      // last child of its category.
      this.getGroupNodes().add(group);
      if (noLimit) {
         this.getTreeModel().insertNodeInto(group, this.noLimitNode, this.noLimitNode.getChildCount());
      } else {
         this.getTreeModel().insertNodeInto(group, this.limitNode, this.limitNode.getChildCount());
      }

      TreePath path = new TreePath(group.getPath());
      // Selecting the new group fires the selection listener once it is attached.
      this.getOpponentTree().setSelectionPath(path);
      return group;
   }

   private ArrayList getGroupNodes() {
      if (this.groupNodes == null) {
         this.groupNodes = new ArrayList();
      }

      return this.groupNodes;
   }

   /**
    * Returns the first profile with this group name, the opponent directory's before the built-in
    * ones, or null if none has it.
    */
   private Opponent findOpponentFile(String groupName) {
      ArrayList files = Opponent.loadAll();

      for(int i = 0; i < files.size(); ++i) {
         Opponent opponent = (Opponent)files.get(i);
         // Calling equals on the group name accepts profiles whose group name is null.
         if (groupName.equals(opponent.getGroupName())) {
            return opponent;
         }
      }

      return null;
   }

   public DefaultMutableTreeNode getSelectedNode() {
      // Reads the tree's live selection, which can differ from the selectedNode field while a
      // selection change is being handled; the first call also builds the tree.
      return (DefaultMutableTreeNode)this.getOpponentTree().getLastSelectedPathComponent();
   }

   // Accepts letters, digits, '_', '-' and spaces within the given length bounds.
   public static boolean isValidName(String name, int minLength, int maxLength) {
      // With bounds 1 and 12, "Ann Lee" passes, "" fails on length, "Ann.Lee" fails on the dot,
      // and a 13-character name fails before its characters are checked; isSpaceChar accepts
      // Unicode space separators but not tab.
      boolean lengthOk = name.length() >= minLength && name.length() <= maxLength;
      boolean charsOk = true;
      if (lengthOk) {
         for(int i = 0; i < name.length(); ++i) {
            char ch = name.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '-' && !Character.isSpaceChar(ch)) {
               charsOk = false;
               break;
            }
         }
      }

      return lengthOk && charsOk;
   }

   /**
    * Labels the tree row with its group name; its children are opponent nodes.
    */
   private class GroupNode extends DefaultMutableTreeNode {
      String name;

      @Override
      public String toString() {
         return this.name;
      }

      public String getName() {
         return this.name;
      }

      public GroupNode(String name) {
         this.name = name;
      }
   }

   private class OpponentNode extends DefaultMutableTreeNode {
      Opponent opponent;

      @Override
      public String toString() {
         // The tree row shows the opponent's current name, so a renamed opponent shows its new
         // name when the row is next painted.
         return this.opponent.getName();
      }

      public Opponent getOpponent() {
         return this.opponent;
      }

      public OpponentNode(Opponent opponent) {
         this.opponent = opponent;
      }
   }

   /**
    * The label is kept as the user object, which DefaultMutableTreeNode.toString returns for the
    * tree row.
    */
   public class CategoryNode extends DefaultMutableTreeNode {
      public CategoryNode(Object userObject) {
         super(userObject);
      }
   }
}
