/*
 * Reads and maintains small XML files through DOM, chiefly a per-user fileInfo.xml that lists .dfx
 * files as info elements, with name and modify attributes, under FileInfo/infos. readXml returns
 * the text of the child elements under every element with a given tag, which ImServer uses for its
 * config. loadFileInfo builds the index from a directory listing. readXmlDfx updates one entry's
 * modify value by replacing its info element through delElemDfx and writing the whole document
 * back with saveXml. Parsing goes through a builder with external entity loading turned off.
 */
package com.quatafen.docker.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImParseXml {
	/**
	 * Path that readXml and readXmlDfx both parse, and that readXmlDfx overwrites.
	 */
	private String m_fileName;
	private static Logger m_loger = Logger.getLogger("docker");

	public ImParseXml(String fileName) {
		m_fileName = fileName;
	}

	// 解析时不加载外部实体
	private static DocumentBuilder newDocumentBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	/**
	 * Parses the file again on every call, because no document is kept between calls.
	 */
	public List<String> readXml(String nodeName) throws Exception {
		DocumentBuilder db = newDocumentBuilder();
		Document document = db.parse(new File(m_fileName));
		NodeList nlist = document.getElementsByTagName(nodeName);

		return getElem(nlist);
	}

	/**
	 * For each matched element, adds the full text of each direct element child in document order;
	 * e.g. <Config><a>h:9001</a><b>/share</b></Config> gives ["h:9001", "/share"]. With no match
	 * the list is empty.
	 */
	public static List<String> getElem(NodeList nl) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList childList = n.getChildNodes();
			for (int x = 0; x < childList.getLength(); x++) {
				Node childNode = childList.item(x);
				if (childNode instanceof Element) {
					String childNodeValue = childNode.getTextContent();
					list.add(childNodeValue);
				}
			}
		}
		return list;
	}

	/**
	 * Replaces the whole file with the serialized document, indented and encoded as UTF-8.
	 */
	private void saveXml(Document doc, String fileName) throws Exception {
		/* 将document中的内容写入文件中 */
		TransformerFactory formerFactory = TransformerFactory.newInstance();
		Transformer transformer = formerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "YES");
		transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");

		File file = new File(fileName);
		transformer.transform(new DOMSource(doc), new StreamResult(file));
	}

	public void loadFileInfo(String userPath) {
		String sxml = userPath + File.separator + "fileInfo.xml";
		File file = new File(sxml);
		// When fileInfo.xml is already present it is left unchanged and nothing is rebuilt.
		if (file.exists()) {
			m_loger.warning("file " + sxml + " not existed");
			return;
		}

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();

			doc.setXmlStandalone(true);

			// 创建根节点
			Element element = doc.createElement("FileInfo");
			Element elementChild = doc.createElement("infos");
			element.appendChild(elementChild);

			File filePath = new File(userPath);
			if (filePath.exists() && filePath.isDirectory()) {
				// Entries are appended in whatever order listFiles returns.
				for (File f : filePath.listFiles()) {
					// Only regular files whose names end in ".dfx" (case-sensitive) are listed.
					if (f.isFile() && f.getName().endsWith(".dfx")) {
						long ll = f.lastModified();
						Element sub = doc.createElement("info");
						sub.setAttribute("name", f.getName());
						// modify is the last-modified time in milliseconds plus 1000, e.g. 5000 is
						// stored as "6000".
						sub.setAttribute("modify", Long.toString(ll + 1000));
						elementChild.appendChild(sub);
					}
				}
			}
			/* 添加根节点 */
			doc.appendChild(element);
			/* 将document中的内容写入文件中 */
			saveXml(doc, sxml);
		} catch (Exception e) {
			m_loger.warning(e.getMessage());
		}
	}

	/**
	 * Each pair holds the child element's tag name (such as "info"), not its name attribute,
	 * together with its modify attribute, which is "" when absent.
	 */
	public List<String[]> getElemDfx(NodeList nl) {
		List<String[]> list = new ArrayList<String[]>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList childList = n.getChildNodes();
			for (int x = 0; x < childList.getLength(); x++) {
				Node childNode = childList.item(x);
				if (childNode instanceof Element) {
					String childNodeName = childNode.getNodeName();
					String childNodeValue = ((Element) childNode)
							.getAttribute("modify");
					list.add(new String[] { childNodeName, childNodeValue });
				}
			}
		}
		return list;
	}

	/**
	 * Removes only the first element whose name attribute matches nodeName, ignoring case, and
	 * returns true; it returns false for an empty list, a null name or no match.
	 */
	public static boolean delElemDfx(NodeList nl, String nodeName) {
		boolean bRet = false;
		if (nl.getLength() < 1 || nodeName == null) {
			m_loger.warning("no db will deleted");
			return bRet;
		}

		String nodeVal = "";
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element) {
				nodeVal = ((Element) n).getAttribute("name");
				if (nodeVal.equalsIgnoreCase(nodeName)) {
					n.getParentNode().removeChild(n);
					bRet = true;
					break;
				}
			}
		}
		return bRet;
	}

	/**
	 * Returns false without writing when the first info entry named nodeName (ignoring case)
	 * already has modify equal to val; otherwise it drops that entry, appends a new one and saves.
	 * E.g. with a.dfx at "6000", val "6000" gives false, while "7000" replaces the entry at the
	 * end of infos and gives true.
	 */
	public boolean readXmlDfx(String nodeName, String val) throws Exception {
		DocumentBuilder db = newDocumentBuilder();
		Document doc = db.parse(new File(m_fileName));

		NodeList nlist = doc.getElementsByTagName("info");
		for (int n=0;n<nlist.getLength();n++) {
			Element node = (Element) nlist.item(n);
			String name = node.getAttribute("name");
			if (!name.equalsIgnoreCase(nodeName)) {
				continue;
			}
			String v = node.getAttribute("modify");
			if (val.equalsIgnoreCase(v)) {
				return false;
			}else{
				// Only the first entry with a matching name is compared.
				break;
			}
		}
		// A fresh list is fetched for delElemDfx to search and remove the old entry from.
		nlist = doc.getElementsByTagName("info");
		Element nodeNew = doc.createElement("info");
		nodeNew.setAttribute("name", nodeName);
		nodeNew.setAttribute("modify", val);

		delElemDfx(nlist, nodeName);

		// The file must contain an infos element, because the new entry goes into the first one.
		Element parent = (Element) doc.getElementsByTagName("infos").item(0);
		parent.appendChild(nodeNew);

		saveXml(doc, m_fileName);
		return true;
	}

	public static void main(String[] args) {
		try {
			String sxml = "brirotecConfig.xml";
			ImParseXml xml = null;
			{
				sxml = "fileInfo.xml";
				xml = new ImParseXml(sxml);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
