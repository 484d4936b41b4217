// Stand-in for the missing calculation engine: application helpers (script files, commands, addresses).
package com.quatafen.app.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.util.CellSetUtil;

public class AppUtil {
	private static final String SYMBOLS = "+-*/%=&|!<>,.;:()[]{}\"'\\?^~#@";

	/** Whether the file name ends with a script extension (.spl, .splx, .dfx). */
	public static boolean isSPLFile(String fileName) {
		if (fileName == null) {
			return false;
		}
		String s = fileName.toLowerCase();
		return s.endsWith(".spl") || s.endsWith(".splx") || s.endsWith(".dfx");
	}

	/** The identifier that starts at start: characters up to white space or an operator symbol. */
	public static String scanId(String str, int start) {
		int len = str.length();
		int i = start;
		while (i < len) {
			char c = str.charAt(i);
			if (Character.isWhitespace(c) || SYMBOLS.indexOf(c) != -1) {
				break;
			}
			i++;
		}
		return str.substring(start, i);
	}

	/**
	 * Whether c is the next character at start, after white space; when the text at start is an
	 * identifier, the character after it is tested.
	 */
	public static boolean isNextChar(char c, String str, int start) {
		int len = str.length();
		int i = skipWhite(str, start);
		if (i < len && str.charAt(i) == c) {
			return true;
		}
		String id = i < len ? scanId(str, i) : "";
		if (id.length() == 0) {
			return false;
		}
		i = skipWhite(str, i + id.length());
		return i < len && str.charAt(i) == c;
	}

	private static int skipWhite(String str, int i) {
		int len = str.length();
		while (i < len && Character.isWhitespace(str.charAt(i))) {
			i++;
		}
		return i;
	}

	/** Stops a worker thread: it is interrupted and given a moment to end. */
	public static void destroyThread(Thread t) {
		if (t == null || !t.isAlive()) {
			return;
		}
		t.interrupt();
		try {
			t.join(200);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static String getThrowableString(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** The IPv4 addresses of this machine, loop-back included. */
	public static String[] getLocalIps() {
		ArrayList<String> list = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				Enumeration<InetAddress> as = nis.nextElement().getInetAddresses();
				while (as.hasMoreElements()) {
					InetAddress a = as.nextElement();
					if (a instanceof Inet4Address && !list.contains(a.getHostAddress())) {
						list.add(a.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			// no interfaces to list
		}
		if (!list.contains("127.0.0.1")) {
			list.add("127.0.0.1");
		}
		return list.toArray(new String[list.size()]);
	}

	/** A context to run scripts in; the given one, or a new one. */
	public static Context prepareEnv(Context ctx) {
		return ctx == null ? new Context() : ctx;
	}

	/**
	 * Runs a command line: the stand-in evaluates it as one expression in ctx.
	 * @param args values of ?1, ?2 ... are not supported by the stand-in and must be null or empty
	 */
	public static Object executeCmd(String cmd, Sequence args, Context ctx, boolean escape) {
		if (args != null && args.length() > 0) {
			throw new com.quatafen.common.RQException("Command arguments are not supported by the stand-in engine");
		}
		if (cmd == null || cmd.trim().length() == 0) {
			return null;
		}
		if (ctx == null) {
			ctx = new Context();
		}
		Expression exp = new Expression(ctx, cmd.trim());
		return exp.calculate(ctx);
	}

	/** Reads a script: .spl as text, other files through CellSetUtil. */
	public static PgmCellSet readCellSet(String fileName) throws Exception {
		InputStream in = new FileInputStream(fileName);
		try {
			PgmCellSet cs;
			if (fileName.toLowerCase().endsWith(".spl")) {
				cs = readSPL(in);
			} else {
				cs = CellSetUtil.readPgmCellSet(in);
			}
			cs.setName(fileName);
			return cs;
		} finally {
			in.close();
		}
	}

	/** Reads a script in text form (rows on lines, cells separated by tabs). */
	public static PgmCellSet readSPL(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return CellSetUtil.toPgmCellSet(CellSetUtil.toScriptText(bos.toByteArray()));
	}

	public static void writeSPLFile(String fileName, PgmCellSet cs) throws IOException {
		File f = new File(fileName);
		OutputStream os = new FileOutputStream(f);
		try {
			os.write(CellSetUtil.toString(cs).getBytes(StandardCharsets.UTF_8));
		} finally {
			os.close();
		}
	}
}
