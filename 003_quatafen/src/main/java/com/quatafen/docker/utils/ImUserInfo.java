package com.quatafen.docker.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A user of the container server, as docker_users.xml names it: home folder, container memory
 * and cpus, and the buddies (ip:port) where the user's containers run.
 */
public class ImUserInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public static class Buddy implements Serializable {
		private static final long serialVersionUID = 1L;

		private String m_ip;

		private int m_port;

		public Buddy(String ip, int port) {
			m_ip = ip;
			m_port = port;
		}

		public String getIp() {
			return m_ip;
		}

		public int getPort() {
			return m_port;
		}
	}

	public String m_name = null;

	public String m_homePath = null;

	public String m_mem = null;

	public String m_cpu = null;

	public String m_newMem = null;

	// port of the container being started
	public int c_port = 0;

	public int m_connId = -1;

	public String m_uuid = null;

	public List<Buddy> m_buddies = new ArrayList<Buddy>();

	// the other hosts among the buddies
	public List<String> m_hosts = new ArrayList<String>();

	public void addBuddy(String ip, int port) {
		m_buddies.add(new Buddy(ip, port));
		for (String h : m_hosts) {
			if (h.equalsIgnoreCase(ip)) {
				return;
			}
		}
		m_hosts.add(ip);
	}

	public String createUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Drops this server's address from the hosts: they are the buddies the server calls.
	 */
	public void removeLocalHost(String ip) {
		if (ip == null) {
			return;
		}
		for (int i = m_hosts.size() - 1; i >= 0; i--) {
			if (m_hosts.get(i).equalsIgnoreCase(ip)) {
				m_hosts.remove(i);
			}
		}
	}

	@Override
	public Object clone() {
		try {
			ImUserInfo u = (ImUserInfo) super.clone();
			u.m_buddies = new ArrayList<Buddy>(m_buddies);
			u.m_hosts = new ArrayList<String>(m_hosts);
			return u;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
