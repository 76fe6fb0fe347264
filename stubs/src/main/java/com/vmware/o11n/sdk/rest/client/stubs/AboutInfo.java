// Stand-in for the server's REST client library: what the server's "about" resource says.
package com.vmware.o11n.sdk.rest.client.stubs;

public class AboutInfo {
	private String version;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
