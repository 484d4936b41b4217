package com.quatafen.nlr.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * NLRServlet in an embedded Jetty on 127.0.0.1, with examples/nlq as the web application folder
 * (as the jetty:run of the README serves it) and the mapping of its web.xml.
 */
public class NLRServletTest {
	private int port;

	private String get(String query) throws Exception {
		URL url = new URL("http://127.0.0.1:" + port + "/nlr/nlrServlet?" + query);
		try (InputStream in = url.openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

	@Test
	public void answersTheTreeAndTheCandidateWordsAndReportsErrors() throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/nlr");
		context.setResourceBase("examples/nlq");
		context.addServlet(NLRServlet.class, "/nlrServlet");
		server.setHandler(context);
		server.start();
		try {
			port = connector.getLocalPort();
			// The lexicon is kept once read, so the missing file comes first.
			String missing = get("action=getTreeData&nlrFile=missing.nlr");
			assertTrue(missing, missing.startsWith("error:") && missing.contains("missing.nlr"));

			JSONArray tree = new JSONArray(get("action=getTreeData&nlrFile=format.nlr"));
			assertEquals(4, tree.length());
			JSONObject back = tree.getJSONObject(0);
			assertEquals("背景,底色", back.getString("name"));
			JSONObject color = back.getJSONArray("children").getJSONObject(0);
			assertEquals("颜色 (参数名可省略)", color.getString("name"));
			assertEquals("红色,红", color.getJSONArray("children").getJSONObject(0).getString("name"));

			String cmd = URLEncoder.encode("背景 红色", "UTF-8");
			assertEquals("背景,红色", get("action=splitCmd&cmd=" + cmd + "&pos=4"));
			assertEquals("error:For input string: \"x\"", get("action=splitCmd&cmd=" + cmd + "&pos=x"));
			// A separator unit starts at its own character, so the word before it is still found.
			assertEquals("前景,蓝色", get("action=splitCmd&cmd=" + URLEncoder.encode("前景 蓝色，字号 20", "UTF-8") + "&pos=5"));
			// An empty command has no candidate words.
			assertEquals("", get("action=splitCmd&cmd=&pos=0"));
		} finally {
			server.stop();
		}
	}
}
