/*
 * Each call to showPage opens a new window showing one HTML page from the help folder in a
 * read-only editor pane. forTitle fixes the window title for each instance.
 */
package com.velravik.desktop.ui.common;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import com.velravik.desktop.app.Messages;

/**
 * A window that shows the program's help pages, the HTML files in the data folder's help folder.
 */
public class HelpDisplay {

    private final String title;

    private HelpDisplay(String title) {
        this.title = title;
    }

    public static HelpDisplay forTitle(String title) {
        return new HelpDisplay(title);
    }

    /** Opens a window with the named page of help/. */
    public void showPage(String page) {
        JEditorPane pane = new JEditorPane();
        pane.setEditable(false);
        // The page's path is resolved through Messages.getFile, so the base folder is whatever
        // that returns.
        File file = Messages.getFile("help" + File.separator + page);
        try {
            // Relative links in the page resolve against this file URL.
            pane.setPage(file.toURI().toURL());
        } catch (IOException e) {
            pane.setContentType("text/html");
            // If loading fails, the window shows the file's path instead of the page.
            pane.setText("<html>" + file + "</html>");
        }
        JFrame frame = new JFrame(title);
        JScrollPane scroll = new JScrollPane(pane);
        scroll.setPreferredSize(new Dimension(520, 420));
        frame.getContentPane().add(scroll);
        // The frame has no size yet, so the centring inside applyIcon packs it; the pack and
        // setLocationRelativeTo that follow centre it again.
        ImageLoader.applyIcon(frame);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
