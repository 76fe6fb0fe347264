// Stand-in for the server's REST client library: reads the API's "about" resource, an XML
// document <about><version>...</version></about>. Failures come out as Spring's
// RestClientException family (ResourceAccessException when the server can't be reached).
package com.vmware.o11n.sdk.rest.client.services;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.vmware.o11n.sdk.rest.client.VcoSession;
import com.vmware.o11n.sdk.rest.client.stubs.AboutInfo;

public class ServiceDescriptorService {
	private final VcoSession session;

	public ServiceDescriptorService(VcoSession session) {
		this.session = session;
	}

	public AboutInfo getAboutInfo() {
		DOMSource about = session.getRestTemplate().getForObject(session.resolve("about"), DOMSource.class);
		if (about == null) {
			return null;
		}
		NodeList version = ((Document) about.getNode()).getElementsByTagName("version");
		AboutInfo info = new AboutInfo();
		info.setVersion(version.getLength() > 0 ? version.item(0).getTextContent() : null);
		return info;
	}
}
