/*
 * File chooser filter that shows directories, so the user can navigate, and files whose last
 * extension is xml in any letter case.
 */
package com.velravik.desktop.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class XmlFileFilter extends FileFilter {
	
	public static final String XML_EXTENSION = "xml";
	
	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String extension = getExtension(f);
		if (extension == null) {
			return false;
		} else {
			return extension.equals(XML_EXTENSION);
	    }
	}

	@Override
	public String getDescription() {
		return "XML Files";
	}
	
	public static String getExtension(File f) {
	    String ext = null;
	    String s = f.getName();
	    int i = s.lastIndexOf('.');
	    // A dot at the start or end yields no extension, so ".xml" and "file." are rejected while
	    // "Data.XML" gives xml and is accepted.
	    if (i > 0 && i < s.length() - 1) {
	      ext = s.substring(i + 1).toLowerCase();
	    }
	    return ext;
	}
}
