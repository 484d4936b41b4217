/*
 * SAX handler that collects the user entries whose name and password equal the ones given to the
 * constructor. startElement opens a fresh ImUserInfo at each User tag and characters gathers text.
 * endElement stores that text into the open entry or, at the User end, keeps or drops the entry;
 * tags outside a User are ignored.
 */
package com.quatafen.docker.utils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads docker_users.xml and keeps the users whose name and password are the ones given:
 *
 * <pre>
 * &lt;Users&gt;
 *   &lt;User&gt;
 *     &lt;name&gt;..&lt;/name&gt;&lt;password&gt;..&lt;/password&gt;&lt;home&gt;..&lt;/home&gt;
 *     &lt;mem&gt;..&lt;/mem&gt;&lt;cpu&gt;..&lt;/cpu&gt;&lt;newMem&gt;..&lt;/newMem&gt;
 *     &lt;buddy&gt;ip:port&lt;/buddy&gt;...
 *   &lt;/User&gt;
 * &lt;/Users&gt;
 * </pre>
 */
public class ImUserParseXml extends DefaultHandler {
	private String m_user;

	private String m_passwd;

	private List<ImUserInfo> m_list = new ArrayList<ImUserInfo>();

	/**
	 * Null outside a User element, which is how endElement skips such tags.
	 */
	private ImUserInfo m_info = null;

	private String m_infoPasswd = null;

	private StringBuilder m_text = new StringBuilder();

	public ImUserParseXml(String user, String passwd) {
		m_user = user;
		m_passwd = passwd;
	}

	/**
	 * Returns the internal list itself, complete only once parsing has finished.
	 */
	public List<ImUserInfo> getBookList() {
		return m_list;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		if (qName.equalsIgnoreCase("User")) {
			m_info = new ImUserInfo();
			m_infoPasswd = null;
		}
		// Text is reset at every tag boundary, so each end tag sees only the text since the
		// previous tag.
		m_text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		m_text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String val = m_text.toString().trim();
		m_text.setLength(0);
		if (m_info == null) {
			return;
		}
		if (qName.equalsIgnoreCase("User")) {
			// Both given values must be non-null and match exactly, case included, so a User with
			// no password tag is never kept.
			if (m_user != null && m_user.equals(m_info.m_name) && m_passwd != null
					&& m_passwd.equals(m_infoPasswd)) {
				m_list.add(m_info);
			}
			m_info = null;
		} else if (qName.equalsIgnoreCase("name")) {
			m_info.m_name = val;
		} else if (qName.equalsIgnoreCase("password")) {
			m_infoPasswd = val;
		} else if (qName.equalsIgnoreCase("home")) {
			m_info.m_homePath = val;
		} else if (qName.equalsIgnoreCase("mem")) {
			m_info.m_mem = val;
		} else if (qName.equalsIgnoreCase("cpu")) {
			m_info.m_cpu = val;
		} else if (qName.equalsIgnoreCase("newMem")) {
			m_info.m_newMem = val;
		} else if (qName.equalsIgnoreCase("buddy")) {
			int off = val.lastIndexOf(":");
			if (off < 0) {
				throw new SAXException("buddy " + val + " is not ip:port");
			}
			try {
				m_info.addBuddy(val.substring(0, off), Integer.parseInt(val.substring(off + 1).trim()));
			} catch (NumberFormatException e) {
				throw new SAXException("buddy " + val + " is not ip:port");
			}
		}
	}
}
