/*
 * Shows one ratings table at a time, with a combo box to choose among the tables in a ratings XML
 * file. loadRatings builds a sorted RatingsModel per ratings element and adds it to the combo box,
 * whose listener swaps the selected model into the RatingsTableView. Components are created lazily
 * by their getters, so the listener, top panel and scroll pane all reach the same combo box and
 * view.
 */
package com.melsaro.client.ui.ratings;

import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.util.Logger2;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.InputStream;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RatingsPanel extends JPanel {
    private JPanel topPanel;
    private JScrollPane scrollPane;
    private RatingsTableView ratingsView;
    private JComboBox playerComboBox;

    public RatingsPanel() {
        setBorder(ImageLoader.emptyBorder(2));
        setLayout(new BorderLayout(4, 4));
        add(getTopPanel(), BorderLayout.NORTH);
        add(getScrollPane(), BorderLayout.CENTER);
    }

    /**
     * Adding the first item to an empty JComboBox selects it and fires the item listener, so the
     * first table appears without a user choice. A parse or number error is logged and leaves the
     * tables added so far.
     */
    public void loadRatings(InputStream in) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Refuse DOCTYPE declarations so no external entities are resolved.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc = builder.parse(in);
            Element root = doc.getDocumentElement();
            NodeList nodes = root.getElementsByTagName("ratings");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                RatingsModel model = new RatingsModel(e);
                model.sort(RatingsModel.SORT_RATING);
                getComboBox().addItem(model);
            }
        } catch (Exception e) {
            Logger2.logError(e);
        }
    }


    private JComboBox getComboBox() {
        if (playerComboBox == null) {
            playerComboBox = new JComboBox();
            class SelectionListener implements ItemListener {
                public void itemStateChanged(ItemEvent ie) {
                    // Item events fire for both deselection and selection, so the view may be set
                    // twice per change; the last call carries the selected model.
                    RatingsModel model = (RatingsModel) playerComboBox.getSelectedItem();
                    getRatingsView().setRatings(model);
                }
            }
            playerComboBox.addItemListener(new SelectionListener());
        }
        return playerComboBox;
    }

    private JPanel getTopPanel() {
        if (topPanel == null) {
            topPanel = new JPanel();
            topPanel.setBorder(ImageLoader.emptyBorder(5));
            topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
            topPanel.add(new JLabel("Show Ratings For: ", JLabel.RIGHT));
            topPanel.add(getComboBox(), BorderLayout.NORTH);
        }
        return topPanel;
    }

    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane(getRatingsView());
        }
        return scrollPane;
    }

    /**
     * Starts with an empty model, so the table shows no players until a selection replaces it.
     */
    private RatingsTableView getRatingsView() {
        if (ratingsView == null) {
            ratingsView = new RatingsTableView(new RatingsModel());
        }
        return ratingsView;
    }
}
