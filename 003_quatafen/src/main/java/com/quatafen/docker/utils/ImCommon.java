package com.quatafen.docker.utils;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * What the server threads share: the log, this server's address, the users logged in and the
 * connection numbers.
 */
public class ImCommon {
	public Logger m_loger = Logger.getLogger("docker");

	public String m_serverIP = null;

	public int m_serverPort = 0;

	// manager node: takes the logins (1000)
	public boolean m_bManager = false;

	// users logged in to their containers
	public Map<String, ImUserInfo> m_dockerMap = new Hashtable<String, ImUserInfo>();

	// users logged in to the file service
	public Map<String, ImUserInfo> m_dockerUpload = new Hashtable<String, ImUserInfo>();

	public Lock m_lock = new ReentrantLock();

	// connection numbers; 0 and below are no connection
	public AtomicInteger m_ai = new AtomicInteger(1);
}
