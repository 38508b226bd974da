package com.cyvolio.fastpass;

import org.junit.rules.ExternalResource;

import cloud.CloudStandIn;

/**
 * Starts the cloud stand-in on a free loopback port and points the JVM's HTTP proxy setting at it,
 * as a phone's Wi-Fi proxy would be set, so the app's placeholder hosts reach it.
 */
public class CloudRule extends ExternalResource {
	public CloudStandIn cloud;

	@Override
	protected void before() {
		cloud = CloudStandIn.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(cloud.getPort()));
	}

	@Override
	protected void after() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		cloud.stop();
	}
}
