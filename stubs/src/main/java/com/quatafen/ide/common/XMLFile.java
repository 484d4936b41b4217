// Stand-in for the missing IDE framework: an XML settings file addressed by slash paths ("ROOT/NODE/attr").
package com.quatafen.ide.common;

import com.quatafen.common.RQException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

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

/**
 * A path names elements from the root element down, separated by "/" (empty parts are
 * skipped); element names match ignoring case. In getAttribute and setAttribute the last part
 * is the attribute name.
 */
public class XMLFile {
	private Document doc;
	private String fileName;

	public XMLFile(String fileName) throws Exception {
		this.fileName = fileName;
		this.doc = builder().parse(new File(fileName));
	}

	public XMLFile(InputStream is) throws Exception {
		this.doc = builder().parse(is);
	}

	private XMLFile(Document doc, String fileName) {
		this.doc = doc;
		this.fileName = fileName;
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		return f.newDocumentBuilder();
	}

	/**
	 * A new document holding only the root element; it is written by save().
	 */
	public static XMLFile newXML(String fileName, String rootName) throws Exception {
		Document doc = builder().newDocument();
		doc.appendChild(doc.createElement(rootName));
		return new XMLFile(doc, fileName);
	}

	private static String[] parts(String path) {
		ArrayList<String> list = new ArrayList<String>();
		if (path != null) {
			for (String p : path.split("/")) {
				if (p.trim().length() > 0) {
					list.add(p.trim());
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}

	private static Element child(Element parent, String name) {
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element && ((Element) n).getTagName().equalsIgnoreCase(name)) {
				return (Element) n;
			}
		}
		return null;
	}

	private Element element(String[] ps, int count) {
		Element e = doc.getDocumentElement();
		if (count == 0 || e == null || !e.getTagName().equalsIgnoreCase(ps[0])) {
			return null;
		}
		for (int i = 1; i < count && e != null; i++) {
			e = child(e, ps[i]);
		}
		return e;
	}

	/**
	 * True when the path names an existing element.
	 */
	public boolean isPathExists(String path) {
		String[] ps = parts(path);
		return element(ps, ps.length) != null;
	}

	/**
	 * Adds the element name under the element at parentPath (nothing when it exists already).
	 */
	public void newElement(String parentPath, String name) throws Exception {
		String[] ps = parts(parentPath);
		Element p = element(ps, ps.length);
		if (p == null) {
			throw new RQException("No element " + parentPath);
		}
		for (String n : parts(name)) {
			Element c = child(p, n);
			if (c == null) {
				c = doc.createElement(n);
				p.appendChild(c);
			}
			p = c;
		}
	}

	/**
	 * Adds an empty attribute to the element at path (an existing value is kept).
	 */
	public void newAttribute(String path, String name) throws Exception {
		String[] ps = parts(path);
		Element e = element(ps, ps.length);
		if (e == null) {
			throw new RQException("No element " + path);
		}
		if (!e.hasAttribute(name)) {
			e.setAttribute(name, "");
		}
	}

	/**
	 * The value of the attribute the path ends with; "" when it is missing.
	 */
	public String getAttribute(String path) {
		String[] ps = parts(path);
		if (ps.length < 2) {
			return "";
		}
		Element e = element(ps, ps.length - 1);
		if (e == null) {
			return "";
		}
		return e.getAttribute(ps[ps.length - 1]);
	}

	/**
	 * Sets the attribute the path ends with; missing elements on the path are created.
	 */
	public void setAttribute(String path, String value) throws Exception {
		String[] ps = parts(path);
		if (ps.length < 2) {
			throw new RQException("No attribute in " + path);
		}
		Element e = doc.getDocumentElement();
		if (e == null || !e.getTagName().equalsIgnoreCase(ps[0])) {
			throw new RQException("No element " + ps[0]);
		}
		for (int i = 1; i < ps.length - 1; i++) {
			Element c = child(e, ps[i]);
			if (c == null) {
				c = doc.createElement(ps[i]);
				e.appendChild(c);
			}
			e = c;
		}
		e.setAttribute(ps[ps.length - 1], value == null ? "" : value);
	}

	public void save() throws Exception {
		if (fileName == null) {
			throw new RQException("The XML file has no file name to save to.");
		}
		save(fileName);
	}

	public void save(String file) throws Exception {
		File f = new File(file);
		if (f.getParentFile() != null && !f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		OutputStream os = new FileOutputStream(f);
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(doc), new StreamResult(os));
		} finally {
			os.close();
		}
	}
}
