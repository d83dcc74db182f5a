package com.velravik.desktop.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** just accept profile files in a file chooser */
public class ProfileFileFilter extends FileFilter {
	public static final String EXTENSION = "pd";

	/**
	 * Directories are always accepted so the chooser can navigate into them.
	 */
	public boolean accept(File f) {
		if (f.isDirectory())
			return true;

		String extension = getExtension(f);
		if (extension != null)
			if (extension.equals(EXTENSION))
				return true;
			else
				return false;

		return false;
	}

	public String getDescription() {
		return "PD Bot Profile Files";
	}

	/**
	 * Gets the extension of a file if it has one.
	 */
	public static String getExtension(File f) {
		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		// A leading dot (".pd") or a trailing dot yields no extension. The result is lowercased,
		// so "x.PD" matches.
		if (i > 0 && i < s.length() - 1)
			ext = s.substring(i + 1).toLowerCase();
		return ext;
	}
}
