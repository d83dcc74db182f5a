/*
 * Wraps a read-only JEditorPane that renders HTML inside a scroll pane, with the pane built once
 * by init. Content comes either from a URL through loadUrl or from text through setHtml. The
 * built-in LinkOpener handles activated links in one of two ways, chosen by linksEnabled: it hands
 * them to Messages.openUrl, or it loads them into the panel itself. Callers can register more
 * hyperlink listeners on the same pane.
 */
package com.velravik.desktop.ui.html;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import com.velravik.desktop.app.Messages;

/**
 * A panel that shows an HTML page, or HTML text, in a read-only editor pane inside a scroll pane.
 * Clicked links are reported to the hyperlink listeners, and open in the browser once links are
 * enabled; until then the panel follows them itself.
 */
public class HtmlPanel extends JPanel {

    private JEditorPane view;
    private JScrollPane scrollPane;
    /**
     * Starts false, so links are followed inside the panel until setLinksEnabled(true) is called.
     */
    private boolean linksEnabled = false;

    public HtmlPanel() {
        super(new BorderLayout());
        init();
    }

    /** Shows the page at the URL; a null URL leaves the panel empty. */
    public HtmlPanel(URL url) {
        this();
        if (url != null) {
            loadUrl(url.toString());
        }
    }

    /** Shows the given HTML text. */
    public HtmlPanel(String html) {
        this();
        setHtml(html);
    }

    /** Builds the editor pane and its scroll pane; later calls do nothing. */
    public void init() {
        // The guard makes repeated calls harmless, since the constructors always call init before
        // any content is set.
        if (view != null) return;
        view = new JEditorPane();
        view.setContentType("text/html");
        // JEditorPane fires hyperlink events only while it is not editable, so this line is what
        // makes links clickable.
        view.setEditable(false);
        view.addHyperlinkListener(new LinkOpener());
        scrollPane = new JScrollPane(view);
        add(scrollPane, BorderLayout.CENTER);
    }

    /** Replaces the content with the HTML text and scrolls to its top. */
    public void setHtml(String html) {
        // The content type is reset first because an earlier setPage may have switched the pane to
        // another type.
        view.setContentType("text/html");
        view.setText(html);
        // Moving the caret to 0 scrolls the view back to the top of the new text.
        view.setCaretPosition(0);
    }

    /** Loads the page at the URL; a page that cannot be read leaves the previous content. */
    public void loadUrl(String url) {
        try {
            view.setPage(url);
        }
        catch (IOException e) {
            // A failed load only prints the stack trace, and the pane keeps what it showed before.
            e.printStackTrace();
        }
    }

    /** With links enabled, a clicked link opens in the browser. */
    public void setLinksEnabled(boolean enabled) {
        this.linksEnabled = enabled;
    }

    public void addHyperlinkListener(HyperlinkListener listener) {
        view.addHyperlinkListener(listener);
    }

    /** The editor pane that shows the page. */
    public JEditorPane getView() {
        return view;
    }

    public JEditorPane getTextPane() { return view; }
    public JEditorPane getTextComponent() { return view; }
    public JEditorPane getComponent() { return view; }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    /** Opens activated links in the browser while links are enabled, else follows them in the panel. */
    private class LinkOpener implements HyperlinkListener {
        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            // Only ACTIVATED events act; entered and exited events are ignored. When the link
            // could not be resolved to a URL, its raw description is passed on instead.
            if (linksEnabled && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                Messages.openUrl(HtmlPanel.this, e.getURL() != null ? e.getURL().toString() : e.getDescription());
            } else if (e.getURL() != null && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // With links disabled, a link that has no resolvable URL does nothing.
                loadUrl(e.getURL().toString());
            }
        }
    }
}
