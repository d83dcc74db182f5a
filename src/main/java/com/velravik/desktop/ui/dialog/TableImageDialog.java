/*
 * Lets the user pick felt, table and carpet images separately for limit and no-limit tables,
 * showing a composed preview of each combination. activate fills six combo boxes from the image
 * files on disk with the current TableSettings choices preselected, and any combo change
 * regenerates both previews through actionPerformed. Previews are addressed by a key of the form
 * mode-felt-table-carpet built from the selected variants; each is loaded from a thumbnail JPEG,
 * or composed and written there on first use, and cached per key. OK writes the selections back
 * into TableSettings and saves them, while Cancel just closes.
 */
package com.velravik.desktop.ui.dialog;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.animation.TableSettings;
import com.velravik.desktop.util.ErrorReportFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Overlay dialog panel that lets the user choose the felt, table and carpet images
 * for the limit and no-limit tables, with a preview thumbnail of each choice.
 */
public class TableImageDialog extends BasePanel
        implements ActionListener
{
    /**
     * Limit-table combos; each item is a localized display name that resolveKey maps back to a
     * file variant.
     */
    private JComboBox feltCombo, tableCombo, carpetCombo;
    /**
     * No-limit counterparts, stored at index 1 of the TableSettings arrays where the limit combos
     * use index 0.
     */
    private JComboBox feltNoLimitCombo, tableNoLimitCombo, carpetNoLimitCombo;
    private JLabel limitPreview, noLimitPreview;
    /**
     * Icons per image key, created in activate so choosing the same combination again reuses one
     * icon instead of reading the file.
     */
    private Map thumbnailCache;

    /**
     * File name prefixes; the variant is the text between the first '-' and ".png", so "felt-" and
     * "feltNL-" files supply felt variants for the limit and no-limit tables respectively.
     */
    public static final String FELT_PREFIX = "felt-";
    public static final String FELT_NL_PREFIX = "feltNL-";
    public static final String CARPET_PREFIX = "carpet-";
    public static final String TABLE_PREFIX = "table-";

    public TableImageDialog()
    {
    }

    /**
     * Order matters here: the cache must exist before any thumbnail is loaded, and the combos must
     * be filled before the layout uses them.
     */
    @Override
    public void activate(OverlayPanel overlay)
    {
      setOverlay(overlay);
      thumbnailCache = new HashMap();
      loadTableFiles();
      initLayout();
      // A null event just refreshes both previews from the current selections; this needs
      // limitPreview and noLimitPreview, which only buildContent assigns.
      this.actionPerformed(null);
    }

    @Override
    public JLabel getTitle()
    {
      return new JLabel(Messages.getString("TableImageOptions.TableImageOptionsHeading"), SwingConstants.CENTER);
    }

    @Override
    public JPanel buildContent()
    {
      // getSelectedItem is dereferenced on each combo, so each needs at least one item, i.e. at
      // least one matching image file.
      limitPreview = new JLabel(loadThumbnail(
        buildImageKeyFromCombos(this.feltCombo, this.tableCombo, this.carpetCombo, false)));
      noLimitPreview = new JLabel(loadThumbnail(
        buildImageKeyFromCombos(this.feltNoLimitCombo, this.tableNoLimitCombo, this.carpetNoLimitCombo, true)));
      JButton okButton = new JButton(Messages.getString("TableImageOptions.OKButton"));
      JButton cancelButton = new JButton(Messages.getString("TableImageOptions.CancelButton"));
      class OkActionListener implements ActionListener
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          applyChoices(true);
        }
      }
      okButton.addActionListener(new OkActionListener());
      class CancelActionListener implements ActionListener
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          applyChoices(false);
        }
      }
      cancelButton.addActionListener(new CancelActionListener());
      /* Limit table settings */
      JPanel limitPanel = new JPanel();
      limitPanel.setBorder(BorderFactory.createTitledBorder(
        BorderFactory.createEtchedBorder(Color.GRAY, Color.BLACK),
        Messages.getString("TableImageOptions.LimitTable"),
        TitledBorder.LEADING, TitledBorder.TOP, null, Color.WHITE));
      limitPanel.setLayout(new BorderLayout(4, 4));
      JPanel limitComboPanel = buildComboGroup(this.feltCombo, this.tableCombo, this.carpetCombo);
      limitPanel.add(limitComboPanel, BorderLayout.NORTH);
      JPanel limitPreviewPanel = new JPanel(new BorderLayout());
      limitPreviewPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 10));
      // Pinning the minimum to the preferred size keeps the layout from shrinking the limit
      // preview.
      limitPreview.setMinimumSize(limitPreview.getPreferredSize());
      limitPreviewPanel.add(limitPreview, BorderLayout.CENTER);
      limitPanel.add(limitPreviewPanel, BorderLayout.EAST);
      /* No-limit table settings */
      JPanel noLimitPanel = new JPanel();
      noLimitPanel.setBorder(BorderFactory.createTitledBorder(
        BorderFactory.createEtchedBorder(Color.GRAY, Color.BLACK),
        Messages.getString("TableImageOptions.NoLimitTable"),
        TitledBorder.LEADING, TitledBorder.TOP, null, Color.WHITE));
      noLimitPanel.setLayout(new BorderLayout(4, 4));
      JPanel noLimitComboPanel = buildComboGroup(this.feltNoLimitCombo,
        this.tableNoLimitCombo, this.carpetNoLimitCombo);
      noLimitPanel.add(noLimitComboPanel, BorderLayout.NORTH);
      JPanel noLimitPreviewPanel = new JPanel(new BorderLayout());
      noLimitPreviewPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 10, 10));
      noLimitPreviewPanel.add(noLimitPreview, BorderLayout.CENTER);
      noLimitPanel.add(noLimitPreviewPanel, BorderLayout.EAST);
      /* Dialog buttons */
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
      buttonPanel.add(Box.createHorizontalGlue());
      buttonPanel.add(okButton);
      buttonPanel.add(Box.createHorizontalStrut(5));
      buttonPanel.add(cancelButton);
      buttonPanel.add(Box.createHorizontalGlue());
      /* Combine everything into a dialog panel */
      DialogPanel mainPanel = new DialogPanel();
      mainPanel.setLayout(new BorderLayout(8, 8));
      mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
      mainPanel.add(limitPanel, BorderLayout.WEST);
      mainPanel.add(noLimitPanel, BorderLayout.EAST);
      mainPanel.add(buttonPanel, BorderLayout.SOUTH);
      return mainPanel;
    }

    /**
     * Three grid rows line up the felt, table and carpet labels with the three combos built by
     * buildComboColumn.
     */
    private JPanel buildLabelColumn()
    {
      JPanel p = new JPanel(new GridLayout(3, 1, 5, 5));
      p.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
      p.add(new JLabel(Messages.getString("TableImageOptions.FeltTitle"), SwingConstants.RIGHT));
      p.add(new JLabel(Messages.getString("TableImageOptions.TableTitle"), SwingConstants.RIGHT));
      p.add(new JLabel(Messages.getString("TableImageOptions.CarpetTitle"), SwingConstants.RIGHT));
      return p;
    }

    private JPanel buildComboColumn(JComboBox feltCombo, JComboBox tableCombo, JComboBox carpetCombo)
    {
      JPanel p = new JPanel(new GridLayout(3, 1, 5, 5));
      p.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
      p.add(feltCombo);
      p.add(tableCombo);
      p.add(carpetCombo);
      return p;
    }

    private JPanel buildComboGroup(JComboBox feltCombo, JComboBox tableCombo, JComboBox carpetCombo)
    {
      JPanel p = new JPanel(new BorderLayout(4, 4));
      p.add(buildLabelColumn(), BorderLayout.WEST);
      p.add(buildComboColumn(feltCombo, tableCombo, carpetCombo), BorderLayout.CENTER);
      p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      return p;
    }

    /**
     * Registered on all six combos, so any change regenerates both previews, not only the one
     * whose combo changed.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
      /* React to settings changes -- update the previews */
      limitPreview.setIcon(loadThumbnail(
        buildImageKeyFromCombos(this.feltCombo, this.tableCombo, this.carpetCombo, false)));
      noLimitPreview.setIcon(loadThumbnail(
        buildImageKeyFromCombos(this.feltNoLimitCombo,
          this.tableNoLimitCombo, this.carpetNoLimitCombo, true)));
    }

    /**
     * Tries the cache first, then a thumbnail file on disk, and only as a last resort composes a
     * new thumbnail from the full-size images.
     */
    private Icon loadThumbnail(String key)
    {
      if (this.thumbnailCache.containsKey(key))
      {
        return (Icon) this.thumbnailCache.get(key);
      }
      // Thumbnails are stored as one JPEG per key under data/pix/thumbtables.
      String thumbnailFilename = "data/pix/thumbtables/" + key + ".jpg";
      File thumbnailFile = new File(thumbnailFilename);
      if (thumbnailFile.exists())
      {
        ImageIcon icon = new ImageIcon(thumbnailFile.toString());
        this.thumbnailCache.put(key, icon);
        return icon;
      }
      /* Thumbnail image doesn't exist, so we need to create it */
      String[] keyParts = key.split("-");
      // The key splits into mode, felt, table and carpet parts; for "NL-blue-oak-red" this reads
      // feltNL-blue.png, table-oak.png and carpet-red.png.
      try
      {
        String feltFilename = ((keyParts[0].equals("NL")) ? FELT_NL_PREFIX : FELT_PREFIX ) +
          keyParts[1] + ".png";
        BufferedImage feltImage = ImageIO.read(
          Messages.getResource("pix/bigtables/" + feltFilename));
        String tableFilename = TABLE_PREFIX + keyParts[2] + ".png";
        BufferedImage tableImage = ImageIO.read(
          Messages.getResource("pix/bigtables/" + tableFilename));
        String carpetFilename = CARPET_PREFIX + keyParts[3] + ".png";
        BufferedImage carpetImage = ImageIO.read(
          Messages.getResource("pix/bigtables/" + carpetFilename));
        // The table image sets the canvas size, and the carpet and felt are stretched to match it.
        int overallWidth = tableImage.getWidth();
        int overallHeight = tableImage.getHeight();
        // Thumbnails are a fifth of full size, e.g. 1000 by 700 becomes 200 by 140.
        int thumbnailWidth = tableImage.getWidth() / 5;
        int thumbnailHeight = tableImage.getHeight() / 5;
        BufferedImage sourceImage = new BufferedImage(overallWidth, overallHeight,
          BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sourceImage.createGraphics();
        // Draw order sets the layering: carpet at the bottom, table over it, felt on top.
        g.drawImage(carpetImage, 0, 0, overallWidth, overallHeight, null);
        g.drawImage(tableImage, 0, 0, overallWidth, overallHeight, null);
        g.drawImage(feltImage, 0, 0, overallWidth, overallHeight, null);
        // Area averaging computes each thumbnail pixel from the average of the source pixels it
        // covers.
        ImageFilter filter = new AreaAveragingScaleFilter(thumbnailWidth, thumbnailHeight);
        Image thumbNail = null;
        ImageProducer producer = new FilteredImageSource(sourceImage.getSource(), filter);
        // createImage is the component's own method, turning the filtered producer into an Image.
        thumbNail = createImage(producer);
        /* Draw the scaled image with bilinear interpolation and anti-aliasing */
        BufferedImage outputThumbNail = new BufferedImage(thumbnailWidth, thumbnailHeight,
          BufferedImage.TYPE_INT_RGB);
        Graphics2D h = outputThumbNail.createGraphics();
        h.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        h.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
        // The averaged image is redrawn at the same size into an RGB buffer so ImageIO can write
        // it as a JPEG.
        h.drawImage(thumbNail, 0, 0, thumbnailWidth, thumbnailHeight, null);
        /* Save and return the thumbnail */
        System.out.println("gen: " + thumbnailFilename);
        // Written under the thumbnail path so later calls find it in the exists check instead of
        // composing it again.
        ImageIO.write(outputThumbNail, "jpeg", new File(thumbnailFilename));
        // The recursive call now takes the file branch, which loads the new JPEG and caches it.
        return loadThumbnail(key);
      }
      catch (IOException ex)
      {
        // A read or write failure is reported to the user and null is returned, leaving the
        // preview without an icon.
        ErrorReportFrame.reportError(
          Messages.getString("TableImageOptions.ErrorProblemGeneratingTableThumbnails"), ex);
      }
      return null;
    }

    /**
     * Cancel closes with a false result and leaves TableSettings untouched.
     */
    private void applyChoices(boolean ok)
    {
      if (!ok)
      {
        close(false);
        return;
      }
      /* Assign the current combobox settings to the settings manager */
      TableSettings settings = TableSettings.instance;
      // Snapshot of the settings before the change, compared below to decide whether the table
      // images need reloading.
      String oldTableImageSettings = settings.getSettingsString();
      // Each array holds the limit choice at index 0 and the no-limit choice at index 1, with
      // display names mapped back to file variants.
      settings.setFelts(
        new String[] {
          resolveKey(this.feltCombo.getSelectedItem().toString()),
          resolveKey(this.feltNoLimitCombo.getSelectedItem().toString())});
      settings.setTables(
        new String[] {
          resolveKey(this.tableCombo.getSelectedItem().toString()),
          resolveKey(this.tableNoLimitCombo.getSelectedItem().toString())});
      settings.setCarpets(
        new String[] {
          resolveKey(this.carpetCombo.getSelectedItem().toString()),
          resolveKey(this.carpetNoLimitCombo.getSelectedItem().toString())});
      /* Only reload the table images if the selection has changed */
      if (settings.getSettingsString().equals(oldTableImageSettings) == false)
      {
        // Reloading is skipped when OK is pressed with unchanged choices, but the settings are
        // saved either way.
        settings.reloadImages();
      }
      settings.save();
      close(true);
    }

    /**
     * E.g. "carpet-red.png" gives start 7 and end 10, so the variant is "red".
     */
    private String extractVariant(String filename)
    {
      int start = filename.indexOf('-') + 1;
      int end = filename.indexOf(".png");
      return ((start >= 0) && (end >= 0)) ?
          filename.substring(start, end) : "";
    }

    /* Mapping between file key and display name */
    private HashMap displayNames;

    /**
     * Created lazily, so localizedName and resolveKey can be called in any order.
     */
    private HashMap getDisplayNames() {
      if (this.displayNames == null)
      {
        this.displayNames = new HashMap();
      }
      return this.displayNames;
    }

    /**
     * The message key is "TableImageOptions." plus the variant with spaces removed, e.g. "dark
     * wood" looks up "TableImageOptions.darkwood"; the result is cached per variant.
     */
    private String localizedName(String key)
    {
      if (getDisplayNames().containsKey(key))
      {
        return (String) getDisplayNames().get(key);
      }
      else
      {
        String displayName = Messages.getString("TableImageOptions." + key.replaceAll(" ", ""));
        getDisplayNames().put(key, displayName);
        return displayName;
      }
    }

    /**
     * Reverse of localizedName: a name found among the values yields its variant key, and any
     * other text is returned unchanged, which lets buildImageKey pass already resolved keys
     * through again. If two variants share a display name, whichever comes first in the map's
     * iteration order wins.
     */
    private String resolveKey(String displayName)
    {
      /* displayName isn't a name for anything; bail */
      if (!this.getDisplayNames().containsValue(displayName)) return displayName;
      Iterator iterator = this.getDisplayNames().keySet().iterator();
      while (iterator.hasNext())
      {
        String key = (String) iterator.next();
        if (((String) this.getDisplayNames().get(key)).compareTo(displayName) == 0)
        {
          return key;
        }
      }
      return "";
    }

    /**
     * Carpet and table files feed both the limit and no-limit combos, while felt files go to one
     * or the other according to their prefix.
     */
    private void loadTableFiles()
    {
      // A relative path, so it resolves against the working directory.
      File dir = new File("data/pix/bigtables/");
      File[] files = dir.listFiles();
      this.carpetCombo = new JComboBox();
      this.carpetNoLimitCombo = new JComboBox();
      this.feltCombo = new JComboBox();
      this.feltNoLimitCombo = new JComboBox();
      this.tableCombo = new JComboBox();
      this.tableNoLimitCombo = new JComboBox();
      TableSettings settings = TableSettings.instance;
      for (int i = 0; i < files.length; i++)
      {
        /* Skip directories */
        if (files[i].isDirectory()) continue;
        String filename = files[i].getName();
        /* Look up the localized display name of the file's variant key */
        String filenameKey = extractVariant(filename);
        // Only variants seen here get display names, which is what later lets resolveKey translate
        // combo selections back into variants.
        String niceName = localizedName(filenameKey);
        if (filename.startsWith(CARPET_PREFIX))
        {
          this.carpetCombo.addItem(niceName);
          this.carpetNoLimitCombo.addItem(niceName);
          // isSelected is asked per image type, table index and variant, and the matching item
          // becomes the initial selection.
          if (settings.isSelected("carpet", 0, filenameKey))
          {
            this.carpetCombo.setSelectedItem(niceName);
          }
          if (settings.isSelected("carpet", 1, filenameKey))
          {
            this.carpetNoLimitCombo.setSelectedItem(niceName);
          }
        }
        if (filename.startsWith(FELT_PREFIX))
        {
          this.feltCombo.addItem(niceName);
          if (settings.isSelected("felt", 0, filenameKey))
          {
            this.feltCombo.setSelectedItem(niceName);
          }
        }
        if (filename.startsWith(FELT_NL_PREFIX))
        {
          this.feltNoLimitCombo.addItem(niceName);
          if (settings.isSelected("felt", 1, filenameKey))
          {
            this.feltNoLimitCombo.setSelectedItem(niceName);
          }
        }
        if (filename.startsWith(TABLE_PREFIX))
        {
          this.tableCombo.addItem(niceName);
          this.tableNoLimitCombo.addItem(niceName);
          if (settings.isSelected("table", 0, filenameKey))
          {
            this.tableCombo.setSelectedItem(niceName);
          }
          if (settings.isSelected("table", 1, filenameKey))
          {
            this.tableNoLimitCombo.setSelectedItem(niceName);
          }
        }
      }
      // setSelectedItem fires action events, so registering the listeners only after filling keeps
      // actionPerformed from running before the previews exist.
      carpetCombo.addActionListener(this);
      carpetNoLimitCombo.addActionListener(this);
      feltCombo.addActionListener(this);
      feltNoLimitCombo.addActionListener(this);
      tableCombo.addActionListener(this);
      tableNoLimitCombo.addActionListener(this);
    }

    /**
     * Turns the three selected display names into one image key for loadThumbnail.
     */
    private String buildImageKeyFromCombos(
            JComboBox felt, JComboBox table, JComboBox carpet, boolean noLimit)
    {
      String feltKey = resolveKey(felt.getSelectedItem().toString());
      String tableKey = resolveKey(table.getSelectedItem().toString());
      String carpetKey = resolveKey(carpet.getSelectedItem().toString());
      return buildImageKey(feltKey, tableKey, carpetKey, noLimit);
    }

    /**
     * E.g. a limit table with felt "blue", table "oak" and carpet "red" gives "L-blue-oak-red".
     */
    private String buildImageKey(String felt, String table, String carpet, boolean noLimit)
    {
      return ((noLimit) ? "NL-" : "L-") + resolveKey(felt) +
        "-" + resolveKey(table) + "-" + resolveKey(carpet);
    }
}
