package com.quatafen.docker.utils;

import java.io.File;

/**
 * Settings of the container server: the message codes of its protocol and the shell scripts
 * that make, start, stop and query the containers.
 */
public class ImConfig {
	// first int of a connection: which server thread takes it
	public static final int SERVER_MANAGER = 1000;
	public static final int SERVER_BUDDY = 1001;
	public static final int SERVER_FILE = 1002;

	// requests
	public static final int NET_CMD_LOGIN = 1000;
	public static final int NET_CMD_RELOGIN = 1001;
	public static final int NET_CMD_LOGIN_UPLOAD = 1002;
	public static final int NET_CMD_LOGIN_OK = 1003;
	public static final int NET_CMD_ALIVE = 1008;
	public static final int NET_CMD_START = 1010;
	public static final int NET_CMD_STOP = 1011;
	public static final int NET_CMD_EXEC = 1012;
	public static final int NET_CMD_UPLOAD = 1020;
	public static final int NET_CMD_TRANSMIT = 1021;
	public static final int NET_CMD_FILE_LIST = 1022;
	public static final int NET_CMD_USER_UPLOAD = 1023;
	public static final int NET_CMD_USER_DOWNLOAD = 1024;
	public static final int NET_CMD_FILE_DELETE = 1025;
	public static final int NET_CMD_CLOSE = 1998;
	public static final int NET_CMD_FORCE_CLOSE = 1999;

	// the server's configuration and user files, in the working directory
	public static final String SERVER_XML = "docker_server.xml";
	public static final String USERS_XML = "docker_users.xml";

	// folder shared with the containers (second entry of docker_server.xml)
	public static String docker_share_path = null;

	// scripts: mkdir <home>; start <user> <mem> <cpu> <home> <port> <share> <newMem> <mem> <mem>;
	// stop <user>; image <user>; exec <file> <port>; mexec <file> <ip:port>...
	public static String docker_shell_mkdir = null;
	public static String docker_shell_start = null;
	public static String docker_shell_stop = null;
	public static String docker_shell_image = null;
	public static String docker_client_exec = null;
	public static String docker_client_mexec = null;

	/**
	 * The scripts stand in the folder shell under the working directory.
	 */
	public static void init() {
		String shell = System.getProperty("user.dir") + File.separator + "shell" + File.separator;
		docker_shell_mkdir = shell + "docker_mkdir.sh";
		docker_shell_start = shell + "docker_start.sh";
		docker_shell_stop = shell + "docker_stop.sh";
		docker_shell_image = shell + "docker_image.sh";
		docker_client_exec = shell + "docker_exec.sh";
		docker_client_mexec = shell + "docker_mexec.sh";
	}
}
