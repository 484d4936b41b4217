/*
 * Keeps the process-wide registry of services and the server init parameters, both in static
 * state. loadConfig parses server.xml and copies the SERVER root's attributes into initParams.
 * Unless the server is shutting down, it then builds, loads and registers one ServiceImpl per
 * child element. Server reads its settings through getInitParam only after loadConfig has run. The
 * synchronized connection counter is kept separately from the registry.
 */
package com.ralbetix.dql.server;

import com.quatafen.app.common.Section;
import com.quatafen.app.config.ConfigUtil;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 管理server端提供的服务
 */
public class ServiceManager {

	public static String RALBETIX_SERVICES = "ralbetix-services/";

	static int connNum = 0;

	static ArrayList<Service> services = new ArrayList<Service>();
	static HashMap initParams = new HashMap();

	public synchronized static void clearServices() {
		services.clear();
	}

	/**
	 * A second registration is ignored both for the same object and for a different service with a
	 * name already present, so the first one registered under a name wins.
	 */
	public synchronized static void registerService(Service svc) {
		if (services.contains(svc))
			return;
		if (getServiceByName(svc.getServiceName()) != null) {
			return;
		}
		services.add(svc);
		Logger.debug(svc.getClass().getName() + ": " + svc.getServiceName() + " registered success.");
	}

	public synchronized static void unregisterService(String svcName) {
		Service svc = getServiceByName(svcName);
		if (svc != null)
			services.remove(svc);
	}

	/**
	 * A null or empty name selects the first registered service; with no services registered,
	 * get(0) throws IndexOutOfBoundsException.
	 */
	public synchronized static Service getServiceByName(String svcName) {
		if (!StringUtils.isValidString(svcName))
			return services.get(0);
		for (int i = 0; i < services.size(); i++) {
			Service svc = services.get(i);
			if (svc.getServiceName().equals(svcName))
				return svc;
		}
		return null;
	}

	public synchronized static String[] getServiceNames() {
		String[] names = new String[services.size()];
		for (int i = 0; i < services.size(); i++) {
			names[i] = services.get(i).getServiceName();
		}
		return names;
	}

	public synchronized static String getInitParam(String param) {
		return (String) initParams.get(param);
	}

	/**
	 * Matches the attribute name case-insensitively and returns null when the attribute is absent.
	 */
	public static String getAttribute(Node node, String attrName) {
		NamedNodeMap attrs = node.getAttributes();
		int i = attrs.getLength();
		for (int j = 0; j < i; j++) {
			Node tmp = attrs.item(j);
			String sTmp = tmp.getNodeName();
			if (sTmp.equalsIgnoreCase(attrName))
				return tmp.getNodeValue();
		}
		return null;
	}

	public static void loadConfig() throws Exception {
		// Only services are cleared here. initParams keeps its entries, but each listed key is put
		// again below, so a key that is absent from the XML now maps to null.
		clearServices();
		String serverPath = Server.getAbsolutePath(RALBETIX_SERVICES + "server.xml");
		File serverFile = new File(serverPath);
		if (!serverFile.exists()) {
			throw new Exception(ServerMsg.get().getMessage("ServiceImpl.nofile", serverPath));
		}
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// 禁止解析外部实体
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document xmlDocument;
		try (InputStream is = new FileInputStream(serverFile)) {
			xmlDocument = docBuilder.parse(is);
		}

		NodeList nl = xmlDocument.getChildNodes();
		Node root = null;
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			// The match ignores case, and if several top-level nodes match, the last one becomes
			// root.
			if (n.getNodeName().equalsIgnoreCase("SERVER")) {
				root = n;
			}
		}
		if (root == null) {
			throw new Exception(ServerMsg.get().getMessage("ServiceImpl.errxml"));
		}

		Section section = new Section("host,port,timeout,log,license,brirotecConfig");
		for (int i = 0; i < section.size(); i++) {
			String key = section.get(i);
			String value = ServiceManager.getAttribute(root, key);
			initParams.put(key, value);
		}

		// During shutdown, only the root attributes are refreshed, and services are neither built
		// nor registered.
		if (Server.isForShutdown())
			return;

		NodeList serviceNodes = root.getChildNodes();
		Node node;
		String name;
		ServiceImpl si;

		for (int i = 0; i < serviceNodes.getLength(); i++) {
			node = serviceNodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				name = getAttribute(node, "name");

				si = new ServiceImpl();
				si.setServiceName(name);

				String buf = getAttribute(node, "userinjson");
				if (StringUtils.isValidString(buf)) {
					boolean uij = Boolean.parseBoolean(buf);
					si.setUserInJson(uij);
				}

				// brirotecConfig is required only when at least one service element exists, and it
				// is reloaded for each service before that service loads.
				buf = getInitParam("brirotecConfig");
				if (!StringUtils.isValidString(buf))
					throw new Exception("raqsofConfig is not specified!");

				String envFile = Server.getAbsolutePath(buf);
				// The environment file must be loaded before si.load() so that the service
				// initializes against it.
				ConfigUtil.load(envFile);
				si.load();
				ServiceManager.registerService(si);
			}
		}
	}

	/**
	 * Stops each service's frequency writer in list order; this is not synchronized with
	 * registration.
	 */
	public static void stop() {
		if (services != null) {
			for (int i = 0; i < services.size(); i++) {
				Service service = services.get(i);
				service.stopFrequenceWriter();
			}
		}
	}

	/**
	 * 累加建立的连接数量
	 */
	public synchronized static int incrementConn() {
		// The count is not bounded, so a decrement without a matching increment can drive it below
		// zero.
		connNum++;
		return connNum;
	}

	/**
	 * 累减建立的连接数量，用于连接的关闭
	 */
	public synchronized static int decrementConn() {
		connNum--;
		return connNum;
	}

	/**
	 * 获取所有连接数量
	 *
	 * @return int
	 */
	public synchronized static int getConnNum() {
		return connNum;

	}

}
