package com.zallelio.aQrRock;

import org.junit.After;
import org.junit.Before;

import server.AccessServer;

/** Runs each test against a fresh stand-in web service, started before it and stopped after it. */
abstract class ServerTest {
	/**
	 * Set by startServer before each test and stopped after it.
	 */
	protected AccessServer server;

	@Before
	public void startServer() {
		server = ServerTestSupport.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
