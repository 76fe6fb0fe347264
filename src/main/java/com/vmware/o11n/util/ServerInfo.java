/*
 * Extracts a three-part version and a build number from a build-version string once, at
 * construction; both stay null when the input is null or nothing in it matches.
 */
package com.vmware.o11n.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerInfo {
	/**
	 * For "x (7.6.0.4321)" group 1 is "7.6.0" and group 3 is "4321".
	 */
	private static final String REGEX = "\\(((\\d+\\.){2}\\d+)\\.(\\p{ASCII}+)\\)";
	private String version = null;
	private String buildNumber = null;
	public ServerInfo(String buildVersion) {

		if (buildVersion != null) {
			Pattern pattern = Pattern.compile(REGEX);
			Matcher matcher = pattern.matcher(buildVersion);
			if (matcher.find()) {
				this.version = matcher.group(1);
				this.buildNumber = matcher.group(3);
			}
		}

	}
	/**
	 * @return the build number
	 */
	public String getBuildNumber() {
		return buildNumber;
	}
	
	/**
	 * @return the version
	 */
	public String getVersion() {
		return this.version;
	}
	
}
