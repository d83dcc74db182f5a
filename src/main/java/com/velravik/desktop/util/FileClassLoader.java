package com.velravik.desktop.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileClassLoader extends ClassLoader {

	public FileClassLoader() {
	}

	public FileClassLoader(File classDir) {
		this.classDir = classDir;
	}

	/**
	 * Lookup order is: already loaded, then the system loader, then bytes found by
	 * getResourceAsStream.
	 */
	protected Class loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		// try to find class
		Class clazz = findLoadedClass(name);
		if (clazz == null) { // still no, then try system class resolution
			try {
				// On failure clazz stays null, and lookup falls through to the local files.
				clazz = findSystemClass(name);
			} catch (Exception e) {
			}
			if (clazz == null) { // bah, no..
				// still did not find it, apparently, so read data and define
				// class
				try {
					// The class name is used as the resource path unchanged, so "com.x.Y" is
					// looked up as the file classDir/com.x.Y.
					InputStream in = getResourceAsStream(name);
					if (in != null) {
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						int c = in.read();
						while (c >= 0) {
							bout.write((byte) c);
							c = in.read();
						}
						byte[] classData = bout.toByteArray();
						if (classData != null)
							clazz = defineClass(name, classData, 0,
									classData.length);
					}
					// A missing file or empty result ends here, so the method never returns null.
					if (clazz == null) {
						throw new ClassNotFoundException(name);
					}
				} catch (IOException ex) {
					// The IOException is replaced, not chained, so its cause is lost.
					throw new ClassNotFoundException("Error reading class: "
							+ name);
				}
			}
		}
		if (resolve) { // must resolve?
			resolveClass(clazz);
		}
		return clazz;
	}

	public InputStream getResourceAsStream(String path) {
		URL url = this.getResource(path);
		try {
			if (url != null)
				return url.openStream();
			// In the replacement, "\\." is a literal dot, so "a/b" becomes "a.b".
			path = path.replaceAll("/", "\\.");
			// With no classDir this resolves the path against the working directory.
			File fl = new File(classDir, path);
			if (!fl.exists())
				return null;

			InputStream ins = new FileInputStream(fl);
			return ins;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Called to find a resource in the class directory
	 * 
	 * @param name
	 *            the name of the resource (relative to the classdir)
	 * @return a valid URL to the resource
	 */
	@Override
	protected URL findResource(String name) {
		// no need for resource in memory classloading...
		if (classDir == null)
			return null;
		// Resource files in classDir use dots for slashes, matching getResourceAsStream.
		File resFile = new File(classDir, name.replace('/', '.'));
		try {
			if (resFile.isFile())
				return resFile.toURI().toURL();
		} catch (IOException ex) {
		}
		return null;
	}

	private File classDir;
}
