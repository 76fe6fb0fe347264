// Stand-in for the server's REST client library: one session on the REST API, with the
// RestTemplate (Spring) that its services call through.
package com.vmware.o11n.sdk.rest.client;

import java.net.URI;

import org.springframework.web.client.RestTemplate;

import com.vmware.o11n.sdk.rest.client.authentication.UsernamePasswordAuthentication;

public class VcoSession {
	private final URI apiBase;
	private final RestTemplate restTemplate;

	/**
	 * Authentication is dropped here, so requests send no credentials, unlike the real library.
	 */
	VcoSession(URI apiBase, RestTemplate restTemplate, UsernamePasswordAuthentication authentication) {
		this.apiBase = apiBase;
		this.restTemplate = restTemplate;
	}

	/**
	 * The address of the resource at the path below the API's base.
	 */
	public URI resolve(String path) {
		return URI.create(apiBase.toString() + "/" + path);
	}

	public RestTemplate getRestTemplate() {
		return restTemplate;
	}
}
