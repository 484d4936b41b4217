// Stand-in for the missing calculation engine: reading and writing script cell sets. The stand-in keeps
// every script as UTF-8 text, one row a line and the cells of a row separated by tabs; a cell whose
// text holds a tab or a line break, or begins with a double quote, is written in double quotes, its
// quotes doubled. A cell's tip is kept on a line "#tip<tab>cell<tab>tip" after the rows, each
// parameter on a line "#param<tab>name<tab>kind<tab>value", the hash of the script's password on a
// line "#password<tab>hash". An encrypted script is the line "#encrypted<tab>hash of its password",
// then that text encrypted (AES, key from the password) in Base64.
package com.quatafen.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.CellSet;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.MD5;
import com.quatafen.common.RQException;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.resources.EngineMessage;

public class CellSetUtil {
	private static final String TIP_PREFIX = "#tip\t";
	private static final String PARAM_PREFIX = "#param\t";
	private static final String PASSWORD_PREFIX = "#password\t";
	private static final String ENCRYPTED_PREFIX = "#encrypted\t";

	public static PgmCellSet readPgmCellSet(InputStream in) throws IOException {
		return readPgmCellSet(in, null);
	}

	/**
	 * @param psw password of an encrypted file; a missing or wrong one is refused
	 */
	public static PgmCellSet readPgmCellSet(InputStream in, String psw) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		String text = toScriptText(bos.toByteArray());
		if (text.startsWith(ENCRYPTED_PREFIX)) {
			text = decrypt(text, psw);
		}
		return toPgmCellSet(text);
	}

	/**
	 * The text of a script file (UTF-8, a leading byte order mark dropped); bytes that are no
	 * such text are no script.
	 */
	public static String toScriptText(byte[] bytes) {
		String text;
		try {
			text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			throw new RQException(EngineMessage.get().getMessage("cellset.notScript"));
		}
		if (text.indexOf('\0') >= 0) {
			throw new RQException(EngineMessage.get().getMessage("cellset.notScript"));
		}
		if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
			text = text.substring(1);
		}
		return text;
	}

	public static void writePgmCellSet(OutputStream os, PgmCellSet cs) throws IOException {
		writePgmCellSet(os, cs, null);
	}

	/**
	 * @param psw with a password the script is written encrypted
	 */
	public static void writePgmCellSet(OutputStream os, PgmCellSet cs, String psw) throws IOException {
		String text = toString(cs);
		if (psw != null) {
			text = encrypt(text, psw);
		}
		os.write(text.getBytes(StandardCharsets.UTF_8));
		os.flush();
	}

	public static void writePgmCellSet(String fileName, PgmCellSet cs) throws IOException {
		writePgmCellSet(fileName, cs, null);
	}

	public static void writePgmCellSet(String fileName, PgmCellSet cs, String psw) throws IOException {
		OutputStream os = new FileOutputStream(fileName);
		try {
			writePgmCellSet(os, cs, psw);
		} finally {
			os.close();
		}
	}

	/** Whether the script file is encrypted (opening it needs its password). */
	public static boolean isEncrypted(String fileName) {
		if (fileName == null || !new File(fileName).isFile()) {
			return false;
		}
		byte[] head = ENCRYPTED_PREFIX.getBytes(StandardCharsets.UTF_8);
		byte[] buf = new byte[head.length];
		try {
			InputStream in = new FileInputStream(fileName);
			try {
				int n = 0;
				while (n < buf.length) {
					int r = in.read(buf, n, buf.length - n);
					if (r < 0) {
						return false;
					}
					n += r;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
		return Arrays.equals(head, buf);
	}

	private static SecretKeySpec keyOf(String psw) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(psw.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(d, 16), "AES");
	}

	private static String encrypt(String text, String psw) throws IOException {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, keyOf(psw), new IvParameterSpec(iv));
			byte[] data = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[iv.length + data.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(data, 0, all, iv.length, data.length);
			return ENCRYPTED_PREFIX + new MD5().getMD5ofStr(psw) + "\n" + Base64.getEncoder().encodeToString(all);
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static String decrypt(String text, String psw) {
		int eol = text.indexOf('\n');
		String hash = text.substring(ENCRYPTED_PREFIX.length(), eol < 0 ? text.length() : eol).trim();
		if (psw == null || !hash.equals(new MD5().getMD5ofStr(psw))) {
			throw new RQException(EngineMessage.get().getMessage("cellset.pswError"));
		}
		try {
			byte[] all = Base64.getMimeDecoder().decode(text.substring(eol + 1).trim());
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, keyOf(psw), new IvParameterSpec(all, 0, 16));
			return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RQException(EngineMessage.get().getMessage("cellset.notScript"), e);
		}
	}

	/**
	 * A cell set of the text: one row a line, cells separated by tabs; lines
	 * "#tip<tab>cell<tab>tip" give the tips of cells and are no rows, nor are the "#param" lines.
	 */
	public static PgmCellSet toPgmCellSet(String text) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		ArrayList<String[]> tips = new ArrayList<String[]>();
		ParamList params = new ParamList();
		int colCount = 1;
		String passwordHash = null;
		if (text != null && text.length() > 0) {
			String[] lines = split(text, "\r\n");
			int lineCount = lines.length;
			if (lineCount > 1 && lines[lineCount - 1].length() == 0) {
				lineCount--; // text ending with a line break
			}
			for (int i = 0; i < lineCount; i++) {
				if (lines[i].startsWith(PASSWORD_PREFIX)) {
					passwordHash = lines[i].substring(PASSWORD_PREFIX.length()).trim();
					continue;
				}
				String[] p = split(lines[i], "\t");
				if (lines[i].startsWith(PARAM_PREFIX) && p.length == 4) {
					Param param = new Param(p[1], Byte.parseByte(p[2]), PgmNormalCell.parseConstValue(unquote(p[3])));
					param.setEditValue(unquote(p[3]));
					params.add(param);
					continue;
				}
				if (lines[i].startsWith(TIP_PREFIX)) {
					String[] tip = lines[i].substring(TIP_PREFIX.length()).split("\t", 2);
					if (tip.length == 2) {
						tips.add(tip);
						continue;
					}
				}
				rows.add(p);
				colCount = Math.max(colCount, p.length);
			}
		}
		int rowCount = Math.max(rows.size(), 1);
		PgmCellSet cs = new PgmCellSet(rowCount, colCount);
		for (int r = 0; r < rows.size(); r++) {
			String[] cells = rows.get(r);
			for (int c = 0; c < cells.length; c++) {
				if (cells[c].length() > 0) {
					cs.getPgmNormalCell(r + 1, c + 1).setExpString(unquote(cells[c]));
				}
			}
		}
		if (params.count() > 0) {
			cs.setParamList(params);
		}
		for (String[] tip : tips) {
			INormalCell cell = cs.getCell(tip[0].trim());
			if (cell == null) {
				throw new RQException("#tip: " + tip[0] + " is not a cell of the script");
			}
			((PgmNormalCell) cell).setTip(tip[1]);
		}
		if (passwordHash != null && passwordHash.length() > 0) {
			cs.setPasswordHash(passwordHash);
		}
		return cs;
	}

	/**
	 * The parts of the text between the separators (\r\n counts as one); a quoted cell (see
	 * quotedEnd) is one part, its tabs and line breaks are no separators.
	 */
	private static String[] split(String text, String seps) {
		ArrayList<String> parts = new ArrayList<String>();
		int from = 0;
		for (int i = 0; i <= text.length(); i++) {
			int q = i == from || text.charAt(i - 1) == '\t' ? quotedEnd(text, i) : -1;
			if (q > 0) {
				i = q;
			}
			if (i == text.length() || seps.indexOf(text.charAt(i)) >= 0) {
				parts.add(text.substring(from, i));
				if (text.startsWith("\r\n", i)) {
					i++;
				}
				from = i + 1;
			}
		}
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Where the quoted cell at i ends (after its closing quote, at a tab, a line break or the end),
	 * or -1: a quoted cell is a text in double quotes, its quotes doubled, that holds a tab or a
	 * line break or begins with a quote (see quote).
	 */
	private static int quotedEnd(String text, int i) {
		if (!text.startsWith("\"", i)) {
			return -1;
		}
		boolean special = text.startsWith("\"\"", i + 1);
		for (int j = i + 1; j < text.length(); j++) {
			char ch = text.charAt(j);
			if (ch == '"' && text.startsWith("\"", j + 1)) {
				j++;
			} else if (ch == '"') {
				boolean end = j + 1 == text.length() || "\t\r\n".indexOf(text.charAt(j + 1)) >= 0;
				return end && special ? j + 1 : -1;
			}
			special |= "\t\r\n".indexOf(ch) >= 0;
		}
		return -1;
	}

	private static String unquote(String cell) {
		if (quotedEnd(cell, 0) != cell.length()) {
			return cell;
		}
		return cell.substring(1, cell.length() - 1).replace("\"\"", "\"");
	}

	private static String quote(String text) {
		if (text.indexOf('\t') < 0 && text.indexOf('\r') < 0 && text.indexOf('\n') < 0 && !text.startsWith("\"")) {
			return text;
		}
		return "\"" + text.replace("\"", "\"\"") + "\"";
	}

	/** The text form of a cell set (see toPgmCellSet). */
	public static String toString(PgmCellSet cs) {
		StringBuilder sb = new StringBuilder();
		int rows = cs.getRowCount();
		int cols = cs.getColCount();
		for (int r = 1; r <= rows; r++) {
			if (r > 1) {
				sb.append('\n');
			}
			for (int c = 1; c <= cols; c++) {
				if (c > 1) {
					sb.append('\t');
				}
				PgmNormalCell cell = cs.getPgmNormalCell(r, c);
				String exp = cell == null ? null : cell.getExpString();
				if (exp != null) {
					sb.append(quote(exp));
				}
			}
		}
		for (int r = 1; r <= rows; r++) {
			for (int c = 1; c <= cols; c++) {
				String tip = cs.getPgmNormalCell(r, c).getTip();
				if (tip != null && tip.length() > 0) {
					// a tip is kept on one line
					sb.append('\n').append(TIP_PREFIX).append(CellSet.getCellId(r, c)).append('\t');
					sb.append(tip.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' '));
				}
			}
		}
		ParamList pl = cs.getParamList();
		for (int i = 0; pl != null && i < pl.count(); i++) {
			Param p = pl.get(i);
			String v = p.getEditValue() instanceof String ? (String) p.getEditValue() : Variant.toString(p.getValue());
			sb.append('\n').append(PARAM_PREFIX).append(p.getName()).append('\t').append(p.getKind());
			sb.append('\t').append(quote(v));
		}
		if (cs.getPasswordHash() != null) {
			sb.append('\n').append(PASSWORD_PREFIX).append(cs.getPasswordHash());
		}
		return sb.toString();
	}

	/** Gives the cell set's parameters, in order, the values of the argument texts. */
	public static void putArgStringValue(PgmCellSet cs, String[] args) {
		if (args == null) {
			return;
		}
		ParamList pl = cs.getParamList();
		if (pl == null) {
			return;
		}
		int n = Math.min(pl.count(), args.length);
		for (int i = 0; i < n; i++) {
			Param p = pl.get(i);
			p.setValue(Variant.parse(args[i]));
		}
	}
}
