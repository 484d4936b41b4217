// Stand-in for the missing calculation engine: the addresses of the services of this machine, read from an XML file
// (default config/unitServer.xml under start.home):
//   <Server><Hosts><Host ip="127.0.0.1" port="8281"/>...</Hosts><Odbc ip=".." port=".."/><Http ip=".." port=".."/></Server>
package com.quatafen.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServiceConfig {
	/** The file of the services, under start.home. */
	public static final String FILE = "config/unitServer.xml";

	/** A host and port. */
	public static class Address {
		public final String host;
		public final int port;

		public Address(String host, int port) {
			this.host = host;
			this.port = port;
		}

		public String toString() {
			return host + ":" + port;
		}
	}

	private final String path;
	private final List<Address> hosts = new ArrayList<Address>();
	private Address odbc;
	private Address http;

	private ServiceConfig(String path) {
		this.path = path;
	}

	/**
	 * Reads the file; a missing file or a wrong entry is thrown, naming the file.
	 */
	public static ServiceConfig load(String path) throws Exception {
		File f = new File(path);
		if (!f.isFile()) {
			throw new Exception("The service configuration " + f.getAbsolutePath() + " does not exist.");
		}
		ServiceConfig sc = new ServiceConfig(f.getAbsolutePath());
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
		NodeList nl = doc.getDocumentElement().getElementsByTagName("Host");
		for (int i = 0; i < nl.getLength(); i++) {
			sc.hosts.add(sc.address((Element) nl.item(i)));
		}
		nl = doc.getDocumentElement().getElementsByTagName("Odbc");
		if (nl.getLength() > 0) {
			sc.odbc = sc.address((Element) nl.item(0));
		}
		nl = doc.getDocumentElement().getElementsByTagName("Http");
		if (nl.getLength() > 0) {
			sc.http = sc.address((Element) nl.item(0));
		}
		return sc;
	}

	private Address address(Element e) throws Exception {
		String ip = e.getAttribute("ip").trim();
		String port = e.getAttribute("port").trim();
		try {
			return new Address(ip.length() == 0 ? "127.0.0.1" : ip, Integer.parseInt(port));
		} catch (NumberFormatException x) {
			throw new Exception("Wrong port \"" + port + "\" of <" + e.getTagName() + "> in " + path + ".");
		}
	}

	public String getPath() {
		return path;
	}

	/** The node servers, in the order of the file. */
	public List<Address> getHosts() {
		return hosts;
	}

	/** The node of this port; null for none. */
	public Address getHost(int port) {
		for (Address a : hosts) {
			if (a.port == port) {
				return a;
			}
		}
		return null;
	}

	/** The ODBC service; null when the file names none. */
	public Address getOdbc() {
		return odbc;
	}

	/** The HTTP service; null when the file names none. */
	public Address getHttp() {
		return http;
	}
}
