/*
 * Tests SISecureSessionFilter in one embedded Jetty server reached through an in-memory
 * LocalConnector, with the shipped web app at "/" and a filtered copy at "/t" under a test
 * configuration. Each test sends raw HTTP/1.1 requests through get, which sends back the client's
 * JSESSIONID and takes up any new one from Set-Cookie, so the calls in one test act as one browser
 * session. A request counts as passed or stopped by the marker text found in the response. Setting
 * cookie to null starts a fresh session partway through a test.
 */
package jp.co.evlaren.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The filter in embedded Jetty: "/" is the shipped web app (web.xml and SISecureSessionFilter.properties),
 * "/t" the same pages behind the filter configured by SISecureSessionFilterTest.properties.
 */
public class SISecureSessionFilterTest {

	private static final String WEBAPP = "src/main/webapp";
	/**
	 * Marker text that shows the filter let the page through; STOPPED marks a refused request.
	 */
	private static final String PASSED = "guarded by SISecureSessionFilter";
	private static final String STOPPED = "stopped as a possible hijack";
	private static final String PC = "User-Agent: Mozilla/5.0 (Windows NT 10.0)";
	private static final String DOCOMO = "User-Agent: DoCoMo/2.0 P903i(c100;TB;W24H12)";
	/**
	 * Captures only "JSESSIONID=value" up to the first semicolon or line end, so cookie attributes
	 * such as Path are never sent back.
	 */
	private static final Pattern SET_COOKIE = Pattern.compile("Set-Cookie: (JSESSIONID=[^;\\r\\n]+)");

	private static Server server;
	private static LocalConnector connector;

	//-- JSESSIONID of this test's client
	private String cookie;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server();
		// Requests go straight into the server with no socket, so the tests give a client address
		// through X-Forwarded-For instead.
		connector = new LocalConnector(server);
		server.addConnector(connector);

		WebAppContext shipped = new WebAppContext(WEBAPP, "/");

		// The SESSIONS option gives this context a session handler, so requests under /t can be
		// issued a JSESSIONID.
		ServletContextHandler t = new ServletContextHandler(ServletContextHandler.SESSIONS);
		t.setContextPath("/t");
		t.setResourceBase(WEBAPP);
		// Only REQUEST dispatches pass through the filter, so forwards and includes inside the app
		// are not checked again.
		FilterHolder filter = t.addFilter(SISecureSessionFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// Names the bundle the filter loads its settings from; missingConfigurationDisablesFilter
		// shows that an unknown name makes init fail.
		filter.setInitParameter("Configures", "SISecureSessionFilterTest");
		t.addServlet(DefaultServlet.class, "/");

		// The collection picks the longest matching context path, so "/t/..." reaches the filtered
		// context and every other path reaches the shipped app.
		server.setHandler(new ContextHandlerCollection(shipped, t));
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private String get(String path, String... headers) throws Exception {
		// Connection: close makes the server end the exchange, so getResponse returns the whole
		// response.
		StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n");
		if (cookie != null) request.append("Cookie: ").append(cookie).append("\r\n");
		for (String header : headers) request.append(header).append("\r\n");
		String response = connector.getResponse(request.append("\r\n").toString());
		Matcher matcher = SET_COOKIE.matcher(response);
		// The stored cookie is replaced only when a new one arrives; otherwise the old id keeps
		// being sent, as a browser would.
		if (matcher.find()) cookie = matcher.group(1);
		return response;
	}

	private void assertPasses(String path, String... headers) throws Exception {
		String response = get(path, headers);
		assertTrue(response, response.contains(PASSED));
	}

	private void assertStopped(String path, String... headers) throws Exception {
		String response = get(path, headers);
		assertTrue(response, response.contains(STOPPED));
	}

	private static String from(String address) {
		return "X-Forwarded-For: " + address;
	}

	@Test
	public void shippedWebAppServesIndexWithSession() throws Exception {
		assertPasses("/", PC);
		assertNotNull(cookie);
	}

	@Test
	public void missingConfigurationDisablesFilter() throws Exception {
		// The instance is kept so it can be called directly after its failed init.
		SISecureSessionFilter filter = new SISecureSessionFilter();
		Server broken = new Server();
		ServletContextHandler context = new ServletContextHandler(broken, "/");
		FilterHolder holder = new FilterHolder(filter);
		holder.setInitParameter("Configures", "NoSuchBundle");
		context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
		try {
			broken.start();
			fail("init accepted a missing bundle");
		} catch (ServletException e) {
			//-- init refused the missing bundle
		} finally {
			broken.stop();
		}
		try {
			// Null arguments work here only because the disabled filter throws "DISABLED" before
			// it touches the request.
			filter.doFilter(null, null, null);
			fail("doFilter ran after a failed init");
		} catch (ServletException e) {
			assertEquals("DISABLED", e.getMessage());
		}
	}

	@Test
	public void excludedExtensionSkipsCheck() throws Exception {
		get("/images/logo.GIF", PC);
		// An upper-case .GIF is still excluded, and no Set-Cookie comes back, so cookie stays
		// null.
		assertNull(cookie);
	}

	@Test
	public void consistentAccessPasses() throws Exception {
		// Three requests with identical headers in one session must all pass.
		for (int i = 0; i < 3; i++) assertPasses("/", PC, "x-dcmguid: ABC");
	}

	@Test
	public void changedRemoteAddressIsForwarded() throws Exception {
		assertPasses("/t/", PC, from("203.0.113.5"));
		// Same session, address changed only in its last number, is refused.
		assertStopped("/t/", PC, from("203.0.113.6"));
	}

	@Test
	public void changedUserAgentIsForwarded() throws Exception {
		assertPasses("/t/", "User-Agent: WILLCOM/1");
		assertStopped("/t/", "User-Agent: WILLCOM/2");
	}

	@Test
	public void changedHandsetIdentityIsCaught() throws Exception {
		assertPasses("/t/", DOCOMO, from("192.0.2.10"), "x-dcmguid: ABC");
		assertStopped("/t/", DOCOMO, from("192.0.2.10"), "x-dcmguid: XYZ");
		//-- first seen after the first access: cached, then compared
		cookie = null;
		// The new session starts without x-dcmguid; the value first sent on the next request is
		// kept and then compared.
		assertPasses("/t/", DOCOMO, from("192.0.2.10"));
		assertPasses("/t/", DOCOMO, from("192.0.2.10"), "x-dcmguid: ABC");
		assertStopped("/t/", DOCOMO, from("192.0.2.10"), "x-dcmguid: XYZ");
	}

	@Test
	public void changedIpAreaIsCaught() throws Exception {
		assertPasses("/t/", "User-Agent: WILLCOM/1", from("203.0.113.5"));
		assertStopped("/t/", "User-Agent: WILLCOM/1", from("192.0.2.10"));
	}

	@Test
	public void wrongSubnetIsCaughtOnFirstAccess() throws Exception {
		// A DoCoMo agent from outside its carrier's subnet is refused even on its first request,
		// and so is a PC agent from a carrier address.
		assertStopped("/t/", DOCOMO, from("203.0.113.5"));
		cookie = null;
		assertStopped("/t/", PC, from("192.0.2.10"));
	}

	@Test
	public void hijackedSessionStaysRefused() throws Exception {
		assertPasses("/t/", PC, from("203.0.113.5"));
		assertStopped("/t/", "User-Agent: other", from("203.0.113.5"));
		// Returning to the original headers does not clear the earlier refusal.
		assertStopped("/t/", PC, from("203.0.113.5"));
	}

	@Test
	public void hijackedSessionIsInvalidated() throws Exception {
		assertPasses("/", PC);
		String hijacked = cookie;
		// In the shipped app a refused session is invalidated, so the next request receives a
		// different JSESSIONID.
		assertStopped("/", "User-Agent: other");
		assertPasses("/", PC);
		assertNotEquals(hijacked, cookie);
	}

	@Test
	public void proxyHeaderGivesAddress() throws Exception {
		//-- the connector's own address lies in no carrier subnet
		assertPasses("/t/", DOCOMO, from("192.0.2.10"));
		//-- behind chained proxies the client comes first
		assertPasses("/t/", DOCOMO, from("192.0.2.10, 10.0.0.1"));
	}

	@Test
	public void subnetMaskEndsInsideOctet() throws Exception {
		assertPasses("/t/", "User-Agent: KDDI-CA39", from("192.0.2.95"));
		cookie = null;
		assertStopped("/t/", "User-Agent: KDDI-CA39", from("192.0.2.96"));
	}
}
