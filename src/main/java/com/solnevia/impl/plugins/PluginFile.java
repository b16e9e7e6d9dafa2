/*
 * Describes one jar in a plugin directory, parsing a plugin name and timestamp from its file name.
 * markAsLoaded renames the file to name, separator, timestamp and ".jar", so a later scan reads
 * the same name and timestamp back. compareTo orders files newest first. doUnzip lists a jar's
 * class entries for loading.
 */
package com.solnevia.impl.plugins;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginFile implements Comparable<PluginFile> {
	
	private String fileName;
	private String name;
	private long timestamp;
	private String filePath;

	protected static Logger log = LoggerFactory.getLogger(PluginFile.class);

	/**
	 * Creates a new file descriptor for files contained in the managed directory.
	 * @param file - The file.
	 */
	public PluginFile(final File file) {
		this.fileName = file.getName();
		this.filePath = file.getAbsolutePath();
		init();
	}

	private void init() {
		// Example: "nav.isLoaded_12345.jar" puts the separator at index 3, so name is "nav". The
		// timestamp runs from index 13, past the 10-character separator, to 18, the dot before
		// "jar", giving 12345. A non-numeric timestamp makes the constructor throw
		// NumberFormatException.
		if (this.fileName.lastIndexOf(PluginBundleBase.PLUGIN_NAME_SEPARATOR) > 0) {
			this.name = this.fileName.substring(0, this.fileName.lastIndexOf(PluginBundleBase.PLUGIN_NAME_SEPARATOR));
			this.timestamp = Long.parseLong(this.fileName.substring(this.fileName.lastIndexOf(PluginBundleBase.PLUGIN_NAME_SEPARATOR)+10, this.fileName.lastIndexOf(PluginBundleBase.PLUGIN_EXTENSION)-1));			
		} else {
			// For an unmarked file such as "nav.jar", name is "nav". The current time becomes the
			// timestamp, so the file sorts as newest.
			this.name = this.fileName.substring(0, this.fileName.lastIndexOf("."));	
			this.timestamp = System.currentTimeMillis();
		}
	}


	protected void markAsLoaded() {
		File f1 = new File(this.filePath);
		// Builds a path in the same directory. filePath takes the new name whatever renameTo
		// returns, while fileName keeps the old one.
		File f2 = new File(this.filePath.substring(0, this.filePath.lastIndexOf(File.separator)+1)+this.name+PluginBundleBase.PLUGIN_NAME_SEPARATOR+this.timestamp+"."+PluginBundleBase.PLUGIN_EXTENSION);
		f1.renameTo(f2);
		this.filePath = f2.getAbsolutePath();
	}	

	protected String getFilePath() {
		return filePath;
	}

	protected String getFileName() {
		return fileName;
	}

	protected long getTimestamp() {
		return timestamp;
	}

	protected String getName() {
		return name;
	}

	@Override
	public boolean equals(Object that) {
		// Equality is by file name alone.
		if ((that instanceof PluginFile) && ((PluginFile)that).getFileName().equals(fileName)) {
			return true;
		}
		return false;
	}

	protected boolean isValid() {
		if (getExtension(fileName).equals(PluginBundleBase.PLUGIN_EXTENSION)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the extension of a file.
	 * @param fName - File name.
	 * @return - String value containing extension of the file; empty string, if none.
	 */
	protected static final String getExtension(final String fName) {
		// Takes the text after the last dot, so "a.b.jar" gives "jar" and "README" gives "".
		String ext = new String();
		if (fName.lastIndexOf(".") >= 0)
			ext = fName.substring(fName.lastIndexOf(".") + 1);
		return ext;
	}

	/**
	 * Returns the entry paths (slash-separated) of non-directory ".class" entries without
	 * extracting anything. The zip is closed in the finally block even when reading fails.
	 */
	public static List<String> doUnzip(final String jar) throws Exception {

		log.debug("Unzipping file ({}).", jar);
		List<String> outputList = new ArrayList<String>();
		ZipFile zipFile = null;
		try {
			File toUnzip = new File(jar);
			zipFile = new ZipFile(toUnzip, ZipFile.OPEN_READ);			
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String fileName = entry.getName();
				if (!entry.isDirectory() && getExtension(fileName).equals(PluginBundleBase.CLASS_EXTENSION)) {
					outputList.add(fileName);					
					log.debug("Extracting {}." , fileName);					
				}
			}
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}
		return outputList;
	}

	@Override
	public int compareTo(PluginFile o) {
		// Reversed order: with this at 200 and o at 100 it returns -1, so a sort places the larger
		// timestamp first.
		if (o.getTimestamp() < this.timestamp) {
			return -1;
		} else if (o.getTimestamp() == this.timestamp) {
			return 0;
		} else {
			return 1;
		}
	}
}
