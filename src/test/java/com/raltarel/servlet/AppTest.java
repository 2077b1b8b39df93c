/*
 * Integration tests that start an embedded Jetty server on a free port against an H2 file database
 * seeded with three person rows. They then send HTTP requests and check the ini file response, the
 * XML result format, CDATA escaping, zip packaging, AES-encrypted queries and error output. start
 * must run first, because it sets url, which every request uses.
 */
package com.raltarel.servlet;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

public class AppTest {

	/**
	 * Sixteen ASCII characters give a 16-byte AES key, shared by the keyed servlet and
	 * exportDecryptsWithKey.
	 */
	private static final String KEY = "0123456789abcdef";
	/**
	 * &gt; decodes to >, so the params bind id >= 1 and name LIKE '%o%'. That matches Bob and Tom
	 * but not Ann.
	 */
	private static final String STATEMENT = "<statement><query>SELECT id, name, born FROM person WHERE id &gt;= ? AND name LIKE ?</query>"
			+ "<param type=\"INTEGER\">1</param><param type=\"VARCHAR\">%o%</param></statement>";
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		// The table is recreated on each run. Only Bob has a born value, so the tests can check
		// both a timestamp and a null.
		DriverManager.getConnection("jdbc:h2:./target/export;AUTO_SERVER=TRUE").createStatement().execute("DROP TABLE IF EXISTS person;"
				+ "CREATE TABLE person(id INT, name VARCHAR(9), born TIMESTAMP);"
				+ "INSERT INTO person VALUES (1, 'Bob', '2000-01-02 03:04:05'), (2, 'Tom', NULL), (3, 'Ann', NULL)");
		// Port 0 lets the operating system pick a free port, which is read back on the last line
		// of this method.
		Server server = new Server(0);
		// Adds Jetty's env and plus configurations, which handle JNDI entries such as the
		// java:comp/env/jdbc/export name given to the keyed servlet.
		Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// Registered without init parameters; iniServesItsFile expects a 500 response from this
		// mapping.
		context.addServlet(IniServlet.class, "/nopath");
		ServletHolder keyed = context.addServlet(ExportServlet.class, "/keyed");
		keyed.setInitParameter("jndiname", "java:comp/env/jdbc/export");
		keyed.setInitParameter("key", KEY);
		server.setHandler(context);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * A null form sends a GET. Otherwise the form bytes go out as a POST body. The response is not
	 * read until the caller asks for it.
	 */
	private static HttpURLConnection request(String path, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
		if (form != null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(form.getBytes());
		}
		return conn;
	}

	private static String read(InputStream in) throws Exception {
		return new String(in.readAllBytes());
	}

	private static String export(String path, String query) throws Exception {
		return read(request(path, "query=" + URLEncoder.encode(query, "UTF-8")).getInputStream());
	}

	@Test
	public void iniServesItsFile() throws Exception {
		HttpURLConnection conn = request("/ini", null);
		assertEquals("text/plain", conn.getContentType());
		// The expected text turns each \n into \r\n, because the response is compared with CRLF
		// line endings.
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/export.ini"))).replace("\n", "\r\n"), read(conn.getInputStream()));
		assertEquals(500, request("/nopath", null).getResponseCode());
	}

	@Test
	public void exportAnswersXml() throws Exception {
		String xml = export("/export", STATEMENT);
		assertTrue(xml.startsWith("<result><metadata><columns><column><name>ID</name>\n<type>INTEGER</type>"));
		// BORN is sent as epoch milliseconds, computed here in the JVM's default time zone.
		assertTrue(xml.contains("<data><row><ID><![CDATA[1]]></ID>\n<NAME><![CDATA[Bob]]></NAME>\n<BORN><![CDATA["
				+ Timestamp.valueOf("2000-01-02 03:04:05").getTime() + "]]></BORN>"));
		// A NULL column becomes an empty CDATA section.
		assertTrue(xml.contains("<NAME><![CDATA[Tom]]></NAME>\n<BORN><![CDATA[]]></BORN>"));
		assertFalse(xml.contains("Ann"));
		xml = export("/export", "<statement><query>SELECT ']]&gt;' \"a&lt;b\"</query></statement>");
		// The alias a<b is escaped as &lt; in the metadata and becomes the element name a_b in the
		// row. The text ]]> is split across two CDATA sections, so no section ends early.
		assertTrue(xml.contains("<name>a&lt;b</name>") && xml.contains("<a_b><![CDATA[]]]]><![CDATA[>]]></a_b>"));
	}

	@Test
	public void exportZipsWhenCompressed() throws Exception {
		ZipInputStream zip = new ZipInputStream(request("/export", "compressed=true&query=" + URLEncoder.encode(STATEMENT, "UTF-8")).getInputStream());
		// The zip holds an entry named XmlResultSet.xml whose content must equal the uncompressed
		// response.
		assertEquals("XmlResultSet.xml", zip.getNextEntry().getName());
		assertEquals(export("/export", STATEMENT), read(zip));
	}

	@Test
	public void exportDecryptsWithKey() throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"));
		String hex = "";
		// Each byte becomes two lowercase hex digits, the form that XMLUtils.hexStringToByteArray
		// reads back.
		for (byte b : cipher.doFinal(STATEMENT.getBytes())) {
			hex += String.format("%02x", b);
		}
		assertEquals(export("/export", STATEMENT), read(request("/keyed", "query=" + hex).getInputStream()));
	}

	@Test
	public void exportAnswersErrors() throws Exception {
		// (?s) lets the rest of the pattern match across lines, because the error text runs over
		// several lines.
		assertTrue(export("/export", "<statement><query>SELECT ']]&gt;' FROM nope</query></statement>").matches("<error><!\\[CDATA\\[.*Table \"NOPE\" not found(?s).*']]]]><!\\[CDATA\\[>'.*"));
		// An empty form carries no query field, and the response reports a NullPointerException
		// inside CDATA.
		assertTrue(read(request("/export", "").getInputStream()).startsWith("<error><![CDATA[java.lang.NullPointerException"));
	}

}
