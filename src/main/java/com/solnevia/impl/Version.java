/*
 * Holds a three-part numeric version with an optional custom suffix, parsed from and rendered back
 * to text such as 3.4.1_abc. Ordering compares major, minor and revision only, while isEqual
 * compares the full rendered string, custom part included.
 */
package com.solnevia.impl;

import com.solnevia.GraphRuntimeException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version {
	// version consists of major/minor/revision/custom
	private short[] IGVersion;
	private String IGCustomVersion = "";
	
	Version() {}

	Version(short[] igVersion, String igCustomVersion) {
		this.IGVersion = igVersion;
		this.IGCustomVersion = igCustomVersion;
	}
	
	public static Version parseVersionString(String ver) {
		if ((ver == null) || (ver.equals(""))) {
            throw new GraphRuntimeException("Could not parse empty version string.");
	    }
		
		// For "3.4.1_abc" the groups are 3, 4, 1 and "_abc"; "3.4" fails the match, and a
		// component above 32767 makes Short.parseShort throw NumberFormatException.
		Pattern p = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)(.*)$");
		Matcher m = p.matcher(ver);
		
		if (!m.matches())
			throw new GraphRuntimeException("Could not parse version string: " + ver);
		
		// matches group count is m/m/r/custom - i.e. ${major}.${minor}.${revision}${customversion}
		if (m.groupCount() != 4)
			throw new GraphRuntimeException("Could not parse version string: " + ver);
		
		short major = Short.parseShort(m.group(1));
		short minor = Short.parseShort(m.group(2));
		short revision = Short.parseShort(m.group(3));
		
		String custom = "";
		// the custom version is everything after the first underscore
		if (ver.contains("_")) {
			// Limit 2 keeps later underscores, so "3.4.1_a_b" gives custom "a_b"; trailing text
			// with no underscore, as in "3.4.1-rc", is dropped.
			String[] customSplit = ver.split("_", 2);
			custom = customSplit[1];
		}
		
		short[] ver2 = {major,minor,revision};
		return new Version(ver2, custom);
	}
	
	/**
	 * Joins the parts with dots and appends an underscore plus the custom part when it is present,
	 * so parsing "3.4.1_abc" and rendering it gives back the same text.
	 */
	public String getVersionString() {
		String str = "";
		for (short v : this.IGVersion) {
			if (str.equals(""))
				str = Short.toString(v);
			else
				str += "." + Short.toString(v);
		}
		
		if (this.IGCustomVersion != null && !this.IGCustomVersion.equals(""))
			str += "_" + this.IGCustomVersion;
		
		return str;
	}
	
	public short getMajorVersion() {
		return this.IGVersion[0];
	}
	
	public short getMinorVersion() {
		return this.IGVersion[1];
	}
	
	public short getRevisionVersion() {
		return this.IGVersion[2];
	}

	public String getCustomVersion() {
		return this.IGCustomVersion;
	}

	/**
	 * Compares field by field from major down; 3.4.0 against 3.3.9 returns true at the minor step,
	 * and equal numbers return false.
	 */
	public boolean isGreaterThan(Version v) {
		if (this.getMajorVersion() > v.getMajorVersion())
			return true;
		else if (this.getMajorVersion() == v.getMajorVersion()) {
			if (this.getMinorVersion() > v.getMinorVersion())
				return true;
			else if (this.getMinorVersion() == v.getMinorVersion())
				if (this.getRevisionVersion() > v.getRevisionVersion())
					return true;
		}

		return false;
	}
	
	public boolean isLessThan(Version v) {
		if (this.getMajorVersion() < v.getMajorVersion())
			return true;
		else if (this.getMajorVersion() == v.getMajorVersion()) {
			if (this.getMinorVersion() < v.getMinorVersion())
				return true;
			else if (this.getMinorVersion() == v.getMinorVersion())
				if (this.getRevisionVersion() < v.getRevisionVersion())
					return true;
		}

		return false;
	}
	
	public boolean isMajorMinorVersionEqual(Version v) {
		if ((this.getMajorVersion() == v.getMajorVersion()) && (this.getMinorVersion() == v.getMinorVersion())) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Because the custom part counts here, 3.4.0_abc and 3.4.0 are unequal although neither is
	 * greater or less than the other.
	 */
	public boolean isEqual(Version v) {
		return this.getVersionString().equals(v.getVersionString());
	}
	
}
