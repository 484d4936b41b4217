/*
 * Keeps a process-wide registry of services and the server's start-up parameters in static state,
 * with most accessors synchronized on the class. loadConfig clears the registry, parses server.xml
 * under the services directory, and copies selected attributes of its SERVER root into the
 * parameter map. It then builds, loads and registers one service per element child of that root.
 * Lookups by name, the name list and getInitParam read this shared state afterwards, while the
 * connection counter is a separate synchronized tally.
 */
package com.ralbetix.dql.server;

import com.quatafen.app.common.Section;
import com.quatafen.app.config.ConfigUtil;
import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.spl.SPL;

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
 * SPL 服务管理类
 *
 */
public class ServiceManager {
    public static String RALBETIX_SERVICES = "ralbetix-services/"; //SPL服务配置文件存放目录
    
    static int connNum = 0; //客户连接数

    static ArrayList<Service> services = new ArrayList<Service>(); //SPL服务存放列表
    /**
     * Filled by loadConfig with every listed key, holding null for attributes missing from the
     * root element, so getInitParam returns null both for unknown keys and for absent attributes.
     */
    static HashMap initParams = new HashMap(); //SPL服务配置存放Map

    public synchronized static void clearServices() {
        services.clear();
    }

    /**
     * 注册SPL服务
     *
     * @param svc 需要注册的服务
     */
    public synchronized static void registerService(Service svc) {
        // These checks make registration idempotent: the same object or another service with the
        // same name is silently ignored. Because an empty name resolves to the first service, a
        // nameless service is dropped whenever any service is already registered.
        if (services.contains(svc)) return;
        if (getServiceByName(svc.getServiceName()) != null) return;
        services.add(svc);
        Logger.debug(svc.getClass().getName() + ": " + svc.getServiceName() + " registered success.");
    }

    /**
     * 解注册SPL服务
     *
     * @param svcName 需要注销的服务名
     */
    public synchronized static void unregisterService(String svcName) {
        Service svc = getServiceByName(svcName);
        if (svc != null) {
            services.remove(svc);
        }
    }

    /**
     * 根据服务名获取服务
     *
     * @param svcName 服务名
     * @return Service
     */
    public synchronized static Service getServiceByName(String svcName) {
        // A null or empty name selects the first registered service, so with an empty list this
        // call throws instead of returning null.
        if (!StringUtils.isValidString(svcName))
            return services.get(0);
        // Linear scan with exact, case-sensitive equals; the first match wins.
        for (int i = 0; i < services.size(); i++) {
            Service svc = (Service) services.get(i);
            if (svc.getServiceName().equals(svcName))
                return svc;
        }
        return null;
    }

    /**
     * 获取SPL服务名称列表
     */
    public synchronized static String[] getServiceNames() {
        String[] names = new String[services.size()];
        for (int i = 0; i < services.size(); i++) {
            names[i] = ((Service) services.get(i)).getServiceName();
        }
        return names;
    }

    public synchronized static String getInitParam(String param) {
        return (String) initParams.get(param);
    }

    /**
     * Matches attribute names case-insensitively and returns null when no attribute has that name.
     */
    public static String getAttribute(Node node, String attrName) {
        NamedNodeMap attrs = node.getAttributes();
        int i = attrs.getLength();
        for (int j = 0; j < i; j++) {
            Node tmp = attrs.item(j);
            String sTmp = tmp.getNodeName();
            if (sTmp.equalsIgnoreCase(attrName)) {
                return tmp.getNodeValue();
            }
        }
        return null;
    }

    /**
     * 加载SPL服务配置文件
     */
    public static void loadConfig() throws Exception {
        // Clearing first means a second call rebuilds the registry from the file rather than
        // adding to it.
        clearServices();
        String serverPath = Server.getAbsolutePath(RALBETIX_SERVICES + "server.xml");
        File serverFile = new File(serverPath);
        if (!serverFile.exists())
            throw new Exception(ServerMsg.get().getMessage("ServiceImpl.nofile", serverPath));
        // 开始解析本地文件
        DocumentBuilderFactory docBuilderFactory
                = DocumentBuilderFactory.newInstance();
        // 禁止加载外部实体
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        docBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder
                = docBuilderFactory.newDocumentBuilder();
        Document xmlDocument;
        try (InputStream is = new FileInputStream(serverFile)) {
            xmlDocument = docBuilder.parse(is);
        }
        NodeList nl = xmlDocument.getChildNodes();
        Node root = null;
        // The last top-level node named SERVER, in any letter case, becomes the root; other
        // top-level nodes are ignored.
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeName().equalsIgnoreCase("SERVER")) {
                root = n;
            }
        }
        if (root == null) {
            throw new Exception(ServerMsg.get().getMessage("ServiceImpl.errxml"));
        }
        // Each key Section yields is read from the root's attribute of that name and stored, null
        // when absent, so all keys are overwritten on every load.
        Section section = new Section("host,port,timeout,log,license,brirotecConfig,autoStart");
        for (int i = 0; i < section.size(); i++) {
            String key = section.get(i);
            String value = getAttribute(root, key);
            initParams.put(key, value);
        }

        // A shutdown run stops once the parameters are read, so no service is built or loaded.
        if (Server.isForShutdown()) return;

        NodeList serviceNodes = root.getChildNodes();
        for (int i = 0; i < serviceNodes.getLength(); i++) {
            Node node = serviceNodes.item(i);
            // Every element child becomes a service whatever its tag name; text and comment nodes
            // between elements are skipped.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String name = getAttribute(node, "name");
                ServiceImpl si = new ServiceImpl();
                si.setServiceName(name);

                String buf = getAttribute(node, "userinjson");
                if (StringUtils.isValidString(buf)) {
                    // parseBoolean yields true only for "true" in any letter case, so any other
                    // non-empty value sets false.
                    boolean uij = Boolean.parseBoolean(buf);
                    si.setUserInJson(uij);
                }

                // The environment configuration file is named by a root parameter and is loaded
                // and checked again for each service element. A missing parameter aborts the whole
                // load, leaving services registered earlier in this loop in place.
                buf = getInitParam("brirotecConfig");
                if (!StringUtils.isValidString(buf)) {
                    throw new Exception("raqsofConfig is not specified!");
                }
                String envFile = Server.getAbsolutePath(buf);
                BrirotecConfig config = ConfigUtil.load(envFile);
                SPL.checkNoUI(config, new int[]{6, 5} , ServerMsg.get().getMessage("Server.title"));

                // The service is loaded before registration, so a duplicate name is only detected
                // after its load has run, and the duplicate is then discarded.
                si.load();
                registerService(si);
            }
        }
    }

    /**
     * 停止SPL服务
     */
    public static void stop() {
        // Calls stopFrequenceWriter on every registered service; the registry itself is left
        // unchanged.
        if(services != null){
			for(int i=0;i<services.size();i++){
				Service service = (Service)services.get(i);
				service.stopFrequenceWriter();
			}
		}	
    }

    /**
     * 客户连接数＋＋
     *
     * @return int
     */
    public synchronized static int incrementConn() {
        // Returns the count after the change, so the first connection turns 0 into 1.
        connNum++;
        return connNum;
    }

    /**
     * 客户连接数－－
     *
     * @return int
     */
    public synchronized static int decrementConn() {
        connNum--;
        return connNum;
    }

    /**
     * 获取客户连接数
     *
     * @return int
     */
    public synchronized static int getConnNum() {
        return connNum;
    }
}
