/*
 * Sets the Swing look and feel, then loads a password-protected resource archive from
 * data/meerkat.xzf using the URL given as the first argument. The archive lives in a static field,
 * so getIcon serves images from it and returns null until loading has succeeded.
 */
package com.velravik.desktop.app;

import com.resource.archive.ResourceArchive;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

public final class Launcher {

  public static ResourceArchive archive;
  public static String key;

  public Launcher(String archiveUrl) {
    loadArchive(archiveUrl);
  }

  private void loadArchive(String archiveUrl) {
    try {
      File file = new File("data/meerkat.xzf");
      archive = new ResourceArchive(file);
      // When key is set, each of the eight buffer bytes is offset by the matching key character,
      // so key needs at least eight characters; a shorter key throws inside the try and the
      // exception is only printed.
      byte[] buffer = new byte[]{'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D'};
      if (key != null) {
        for (int i = 0; i < buffer.length; i++) {
          buffer[i] += (byte) key.charAt(i);
        }
      }
      String password = new String(buffer);
      archive.setPassword(password);
      archive.load(archiveUrl);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static URL toUrl(String spec) {
    try {
      return new URL(spec);
    } catch (MalformedURLException e) {
      return null;
    }
  }

  public static ImageIcon getIcon(String iconName) {
    if (archive == null) {
      return null;
    }
    return archive.getImageIcon(iconName);
  }

  public static boolean isMacOs() {
    return System.getProperty("os.name").equals("Mac OS X");
  }

  public static void applyLookAndFeel() {
    try {
      if (isMacOs()) {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } else {
        UIManager.setLookAndFeel("com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    applyLookAndFeel();
    new Launcher(args[0]);
  }
}
