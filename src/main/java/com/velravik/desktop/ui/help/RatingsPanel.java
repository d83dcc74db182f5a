/*
 * Shows a ratings web page in an HtmlPanel above a toolbar with a search field and Search, Clear
 * and web buttons. buildRatingsUrl assembles the page address and loads it. The address is made
 * from a base (the velravik.ratings.url system property or a message text), the lowercased query
 * as "a", the collected keywords joined by encoded commas as "h", and any extra parameters. The
 * keyword list grows with searches and added names, is reset to just the query by setQuery and
 * Clear, and is rebuilt from the "h" parameter of a link in the page when a hyperlink event
 * arrives. Callers set a query or names and then call refresh to load the page.
 */
package com.velravik.desktop.ui.help;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.html.HtmlPanel;

public class RatingsPanel extends JPanel implements HyperlinkListener {
    private static final String ACTION_PARAM = "a";
    private static final String SEARCH_PARAM = "sf";
    private static final String KEYWORDS_PARAM = "h";    
    
    private HtmlPanel htmlPanel;
    private JTextField searchField;
    private JButton searchButton, actionButton, webButton, graphButton;
    private JComboBox sortCombo;
    
    /**
     * Starts empty, so a page built before setQuery sends "a=" with no value.
     */
    private String query = "";
    /**
     * Lowercased, duplicate-free search terms sent as the "h" parameter; created empty on first
     * use.
     */
    private ArrayList keywords;
    
    
    public RatingsPanel() {
    
        super(new BorderLayout());        
        add(getHtmlPanel(), BorderLayout.CENTER);
        add(createToolbar(), BorderLayout.SOUTH);
        setPreferredSize(new Dimension(350, 250));
    }
    
    
    /**
     * Replacing the query also discards the collected keywords and keeps only the new query as a
     * keyword; the page is not reloaded until a URL is built.
     */
    public void setQuery(String query) {
        this.query = query;
        resetKeywords();
    }
    
    
    private HtmlPanel getHtmlPanel() {
    
        // Built once. The view is made unfocusable, and this panel listens to its hyperlink
        // events.
        if (htmlPanel == null) {
            htmlPanel = new HtmlPanel();
            htmlPanel.getView().setFocusable(false);
            htmlPanel.addHyperlinkListener(this);
        }    
        
        return htmlPanel;
    }
    
    
    private Component createToolbar() {

        Box toolbar = Box.createHorizontalBox();
        
        toolbar.add(Box.createHorizontalStrut(8));
        toolbar.add(getSearchField());
        toolbar.add(Box.createHorizontalStrut(3));
        toolbar.add(getSearchButton());
        toolbar.add(Box.createHorizontalStrut(12));
        toolbar.add(Box.createHorizontalGlue());
        toolbar.add(Box.createHorizontalStrut(12));
        toolbar.add(getClearButton());
        toolbar.add(Box.createHorizontalStrut(12));
        toolbar.add(Box.createHorizontalGlue());
        toolbar.add(Box.createHorizontalStrut(12));
        toolbar.add(getWebButton());        
        toolbar.add(Box.createHorizontalStrut(4));
        toolbar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        return toolbar;
    }    
    
    
    private JTextField getSearchField() {
    
        if (searchField == null) {        
            
            searchField = new JTextField();
            searchField.setPreferredSize(new Dimension(140, 24));
            searchField.setMaximumSize(searchField.getPreferredSize());
            
            // Enter in the field acts like clicking Search, so both paths run the same listener.
            class EnterKeyListener extends KeyAdapter {                
                @Override
                public void keyPressed(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                        getSearchButton().doClick();
                    }
                }
            }
            
            searchField.addKeyListener(new EnterKeyListener());
        }
        
        return searchField;
    }    
    
    
    private JButton getSearchButton() {
    
        if (searchButton == null) {
            searchButton = new JButton(Messages.getText("OnlineRatingsPanel.Search"));

            class SearchListener implements ActionListener {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Blank or whitespace-only input is ignored. Otherwise the trimmed text
                    // becomes a keyword and is also sent URL-encoded as the "sf" parameter, so
                    // "Bob Smith" adds "sf=Bob+Smith".
                    if (!getSearchField().getText().trim().equals("")) {
                        addKeyword(getSearchField().getText().trim());
                        try {
                            buildRatingsUrl(SEARCH_PARAM + "="
                                    + URLEncoder.encode(getSearchField().getText().trim(), "UTF-8"));
                        }
                        catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            
            searchButton.addActionListener(new SearchListener());
        }
        
        return searchButton;
    }    
    
    
    public JComboBox getSortCombo() {
    
        if (sortCombo == null) {            
            
            sortCombo = new JComboBox();
            sortCombo.setPreferredSize(new Dimension(160, 24));
        }    
        
        return sortCombo;
    }    
    
    
    public JButton getClearButton() {
    
        if (actionButton == null) {
            actionButton = new JButton(Messages.getText("OnlineRatingsPanel.Clear"));
    
            class ClearListener implements ActionListener {
                
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Clearing keeps the query as the single keyword and reloads the page without
                    // extra parameters.
                    resetKeywords();
                    getRatingsUrl();
                }
            }
            
            actionButton.addActionListener(new ClearListener());
        }
        
        return actionButton;
    }    
    
    
    public JButton getGraphButton() {
    
        if (graphButton == null) {
            graphButton = new JButton("Graph");
    
            class GraphListener implements ActionListener {
            
                @Override
                public void actionPerformed(ActionEvent event) {
                                    
                    getRatingsUrl();
                }
            }
            
            graphButton.addActionListener(new GraphListener());
        }
        
        return graphButton;
    }    
    
    
    private Component getWebButton() {
        
        if (webButton == null) {            
            
            webButton = new JButton(Messages.getText("OnlineRatingsPanel.OnTheWeb"));

            class WebListener implements ActionListener {
                                
                @Override
                public void actionPerformed(ActionEvent event) {

                    Messages.openBrowser(AppController.getInstance(), getRatingsUrl());
                }
            }
            
            webButton.addActionListener(new WebListener());
        }
        
        return webButton;
    }    
    
    
    /**
     * Keywords are compared after lowercasing, so adding "Bob" and then "bob" stores a single
     * "bob".
     */
    public void addKeyword(String keyword) {
        // --no duplicates
        if (!getKeywords().contains(keyword.toLowerCase())) {
            // --always lowercase
            getKeywords().add(keyword.toLowerCase());
        }
    }    
    
    
    private ArrayList getKeywords() {
        if (keywords == null) {
            keywords = new ArrayList();
        }
        
        return keywords;
    }
    
    
    /**
     * With an empty query, the list ends up holding one empty string, so the next URL carries "h="
     * with no value after it.
     */
    public void resetKeywords() {    
        
        getKeywords().clear();
        addKeyword(query);
    }
    
    
    /** Clears the keywords, so that only the names added next are shown. */
    public void clear() {
        getKeywords().clear();
    }

    /** Adds a player's name to the keywords. */
    public void add(String name) {
        addKeyword(name);
    }

    /** Loads the page for the query and the keywords. */
    public void refresh() {
        // Loading happens as a side effect of building the URL.
        getRatingsUrl();
    }

    /** Shows the ratings of the named player. */
    public void setPlayerName(String name) {
        setQuery(name);
    }

    /**
     * Builds the URL with no extra parameters; like buildRatingsUrl, it also loads the page.
     */
    public String getRatingsUrl() {    
        return buildRatingsUrl("");
    }
    
    
    // Keywords concept isn't a real param, but it's attached so that clicking link will remember
    public String buildRatingsUrl(String additionalParams) {
    
        StringBuffer url = new StringBuffer();
        // The system property overrides the base address from the message text.
        url.append(System.getProperty("velravik.ratings.url", Messages.getText("OnlineLobby.RatingsURL")));
        
        try {    

            url.append("?" + ACTION_PARAM + "=" 
                    + URLEncoder.encode(query.toLowerCase(), "UTF-8"));            

            if (!getKeywords().isEmpty()) {
                Iterator iter = getKeywords().iterator();
                url.append("&" + KEYWORDS_PARAM + "=");
                boolean firstTime = true;
                while (iter.hasNext()) {
                    if (firstTime) firstTime = false;
                    else {
                        // The comma separator is itself URL-encoded as "%2C", which is the form
                        // hyperlinkUpdate splits on.
                        url.append(URLEncoder.encode(",", "UTF-8"));
                    }
                    url.append(URLEncoder.encode((String) iter.next(), "UTF-8"));
                }
            }
            
            // Whitespace-only extra parameters are dropped, so getRatingsUrl adds nothing after
            // the keywords.
            if (additionalParams.trim().length() > 0) {
                url.append("&" + additionalParams);
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }        
    
        getHtmlPanel().loadUrl(url.toString());
        
        return url.toString();
    }
    
    
    @Override
    public void hyperlinkUpdate(HyperlinkEvent evt) {
    
        int keywordParamPos = evt.getDescription().indexOf(KEYWORDS_PARAM+"=");
        if (keywordParamPos >= 0) {
            // For "x?a=foo&h=foo%2Cbar&sf=bar" the slice is "foo%2Cbar", which gives the keywords
            // "foo" and "bar". Each part is URL-decoded, so "bar+baz" becomes "bar baz".
            int keywordParamStart = keywordParamPos + (KEYWORDS_PARAM+"=").length();
            int keywordParamEnd = evt.getDescription().indexOf('&', keywordParamStart);
            if (keywordParamEnd < 0) {
                // keywords are the last parameter
                keywordParamEnd = evt.getDescription().length();
            }
            
            String[] keywordArray = evt.getDescription()
                    .substring(keywordParamStart, keywordParamEnd).split("%2C");
            
            // reset
            getKeywords().clear();
            
            for (int i = 0; i < keywordArray.length; i++) {
                try {
                    addKeyword(URLDecoder.decode(keywordArray[i], "UTF-8"));
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // A link without keywords drops earlier search terms and keeps only the query.
            resetKeywords();
        }
    }    
    
}
