/*
 * Holds the server's services and init parameters in static state shared by the whole JVM.
 * loadConfig must run first: it clears the registry, parses server.xml under the home directory
 * and copies seven root attributes into initParams. Unless a shutdown is under way, it then
 * builds, loads and registers one ServiceImpl for each element child of the root. The lookup and
 * registration methods are synchronized on the class, and connNum counts logged-in connections.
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

public class ServiceManager {
    /**
     * Relative folder that holds server.xml; its trailing slash lets the file name be appended
     * directly.
     */
    public static String RALBETIX_SERVICES = "ralbetix-services/";

    static int connNum = 0;
    
    static ArrayList<Service> services = new ArrayList<Service>();
    /**
     * Filled by loadConfig with host, port, timeout, log, license, brirotecConfig and autoStart.
     * Attributes missing from the root are stored as null, so getInitParam returns null for them.
     */
    static HashMap initParams = new HashMap();

    // 清除所有服务
    public static synchronized void clearServices() {
        services.clear();
    }


    /**
     * 注册服务
     * 
     * @param svc
     *            xxService
     */
    public static synchronized void registerService(Service svc) {
        // Rejects a service that is already present or whose name is already taken, which keeps
        // names unique. The first registration of a name wins, and later ones are dropped without
        // notice.
        if (services.contains(svc))
            return;
        if (getServiceByName(svc.getServiceName()) != null)
            return;

        services.add(svc);
        Logger.debug(svc.getClass().getName() + ": " + svc.getServiceName()
                + " registered success.");
    }

    /**
     * 取消名称服务
     * 
     * @param svcName
     *            xxService
     */
    public static synchronized void unregisterService(String svcName) {
        Service svc = getServiceByName(svcName);
        if (svc != null)
            services.remove(svc);
    }

    /**
     * 取得名称服务
     * 
     * @param svcName
     *            xxService
     */
    public static synchronized Service getServiceByName(String svcName) {
        // A null or empty name selects the first registered service, so at least one service must
        // be registered for that call.
        if (!StringUtils.isValidString(svcName))
            return services.get(0);

        for (int i = 0; i < services.size(); i++) {
            Service svc = services.get(i);
            if (svc.getServiceName().equals(svcName))
                return svc;
        }
        return null;
    }

    /**
     * 返回服务名
     * @return
     */
    public static synchronized String[] getServiceNames() {
        String[] names = new String[services.size()];

        for (int i = 0; i < services.size(); i++) {
            names[i] = services.get(i).getServiceName();
        }

        return names;
    }

    /*
     * 取得配置文件中的参数
     */
    public static synchronized String getInitParam(String param) {
        return (String) initParams.get(param);
    }

    /**
     * 取得结点属性值
     * 
     * @param node
     *            结点
     * @param attrName
     *            属性名
     * @return
     */
    public static String getAttribute(Node node, String attrName) {
        // Attribute names are compared without regard to case, so name="x" and NAME="x" both
        // match; null means the attribute is absent.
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
     * 加载服务器配置文件server.xml，根节点属性存入initParams，
     * 节点raqsoftConfig指向的配置文件用于加载各服务，并注册服务
     */
    public static void loadConfig() throws Exception {
        // Clearing first drops the services of an earlier load before the new ones are registered.
        // initParams is not cleared, but all seven of its keys are overwritten below.
        clearServices();

        String serverPath = Server.getAbsolutePath(RALBETIX_SERVICES+"server.xml");
        File serverFile = new File(serverPath);
        if (!serverFile.exists()) {
            throw new Exception(ServerMsg.get().getMessage("ServiceImpl.nofile", serverPath));    
        }
        
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // 不解析外部实体
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();        
        Document xmlDocument;
        try (InputStream is = new FileInputStream(serverFile)) {
            xmlDocument = docBuilder.parse(is);
        }
        NodeList nl = xmlDocument.getChildNodes();
        Node root = null;
        // Only top-level nodes are scanned, and the name match ignores case. Without a node named
        // SERVER, loading fails.
        for (int i=0; i<nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeName().equalsIgnoreCase("SERVER")) {
                root = n;
            }
        }
        
        if (root == null) {
            throw new Exception(ServerMsg.get().getMessage("ServiceImpl.errxml"));
        }

        String key, value;
        Section section = new Section("host,port,timeout,log,license,brirotecConfig,autoStart");
        for (int i = 0; i < section.size(); i++) {
            key = section.get(i);
            value = getAttribute(root, key);
            initParams.put(key, value);
        }
        
        // A stop request needs only the root attributes, so no services are created or loaded.
        if(Server.isForShutdown()){
            return;
        }
        
        NodeList serviceNodes = root.getChildNodes();
        for (int i = 0; i < serviceNodes.getLength(); i++) {
            Node node = serviceNodes.item(i);
            // Type 1 is Node.ELEMENT_NODE. Text and comment nodes are skipped, and every element
            // becomes a service whatever its tag.
            if (node.getNodeType() != 1) {
                continue;
            }

            String name = getAttribute(node, "name");
            
            ServiceImpl si = new ServiceImpl();
            si.setServiceName(name);

            String buf = getAttribute(node,"userinjson");
            if(StringUtils.isValidString(buf)){
                boolean uij = Boolean.parseBoolean(buf);
                si.setUserInJson(uij);
            }
            
            //根据服务器的配置文件信息，加载配置
            buf = getInitParam("brirotecConfig");
            // A missing brirotecConfig attribute aborts loading but leaves in place any services
            // already registered by earlier elements.
            if(!StringUtils.isValidString(buf)) throw new  Exception("raqsofConfig is not specified!");
            String envFile = Server.getAbsolutePath(buf);
            // The same brirotecConfig file is loaded again for every service element.
            ConfigUtil.load(envFile);

            // 加载MDB相关信息
            si.load();
            
            // Registration follows si.load, so a service whose load throws is never registered,
            // and the exception ends loadConfig.
            registerService(si);
        }
    }
    
    /**
     * Not synchronized; it walks the current list and stops each service's frequency writer.
     */
    public static void stop() {
        if (services != null) {
            for(int i=0;i<services.size();i++){
                Service service = services.get(i);
                service.stopFrequenceWriter();
            }
        }
    }
    
    /**
     * 增加登录成功的客户端连接数
     * @return
     */
    public synchronized static int incrementConn(){
        ServiceManager.connNum++;
        return ServiceManager.connNum;
    }
    
    /**
     * 减少登录成功的客户端连接数
     * @return
     */
    public synchronized static int decrementConn(){
        ServiceManager.connNum--;
        return ServiceManager.connNum;
    }
    
    /**
     * 获取当前连接数
     * @return
     */
    public synchronized static int getConnNum(){
        return ServiceManager.connNum;
    }

}
