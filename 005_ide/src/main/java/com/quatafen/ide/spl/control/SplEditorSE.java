/*
 * Converts the SPL grid to and from an Excel formula through the clipboard, and holds the static
 * serial-number checks. excelCopy trims trailing blank rows and columns, rewrites parameter
 * references in expression cells to positional ?n markers, and joins cells with tabs and newlines.
 * It then quotes and chunks that text into a call to the add-in function, with the used parameter
 * names appended as arguments. excelPaste reverses this: it parses such a call from the clipboard,
 * clears the grid, rebuilds the parameter list, converts the SPL to a cell set and writes each
 * cell back as atomic commands with ?n markers replaced by names. The serial methods decode a
 * 13-character string into a long whose bit fields checkSerialNo tests against productIds, so
 * setSerialNo must store productIds before any check can pass.
 */
package com.quatafen.ide.spl.control;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.ArgumentTokenizer;
import com.quatafen.common.CellLocation;
import com.quatafen.common.Escape;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.Sentence;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.KeyWord;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.excel.ExcelApi;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.IAtomicCmd;
import com.quatafen.ide.common.control.CellRect;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.AtomicCell;
import com.quatafen.ide.spl.AtomicSpl;
import com.quatafen.ide.spl.GMSplSE;
import com.quatafen.ide.spl.SheetSplSE;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.resources.EngineMessage;

import java.lang.reflect.Field;
import java.security.Key;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.swing.JOptionPane;

public class SplEditorSE extends SplEditor {
	/**
	 * Column and row separators used when the grid is flattened into one text block, so the block
	 * keeps its grid shape.
	 */
	private static final String TAB = "\t";
	private static final String NEWLINE = "\n";
	/**
	 * Upper bound on each chunk made by splitSpl; each chunk becomes its own string argument in
	 * the generated formula.
	 */
	private static final int MAX_PART_LEN = 240;

	public SplEditorSE(SheetSplSE sheet) {
		super(sheet);
	}

	/**
	 * Factory override so the editor works through the SE edit control bound to the same sheet.
	 */
	protected EditControl newEditControl(int rows, int cols) {
		EditControlSE control = new EditControlSE((SheetSplSE) sheet, rows,
				cols);
		control.setSheet(sheet);
		return control;
	}

	protected boolean checkSN() {
		return GMSplSE.checkSerialNo();
	}

	/**
	 * SPL转换为Excel表达式,并复制
	 */
	public boolean excelCopy() {
		// If the serial check fails, nothing is read and the clipboard is left untouched.
		if (!checkSN())
			return false;
		try {
			// Commits any cell edit still in progress so its text is included in the copy.
			control.getContentPanel().submitEditor();
			PgmCellSet cellSet = control.cellSet;
			int startRow = 1;
			int startCol = 1;
			int endRow = cellSet.getRowCount();
			int endCol = cellSet.getColCount();
			// Scans up from the bottom for the last row with content; for example, with 10 rows
			// and content only in rows 1 to 3, endRow becomes 3. If every row is blank, endRow
			// stays at the row count.
			for (int r = cellSet.getRowCount(); r >= 1; r--) {
				if (!isRowBlank(r)) {
					endRow = r;
					break;
				}
			}
			for (int c = cellSet.getColCount(); c >= 1; c--) {
				if (!isColBlank(c)) {
					endCol = c;
					break;
				}
			}
			// params holds every declared parameter name; usedParams collects only those actually
			// referenced, in first-use order, and that order fixes their ?n numbers.
			List<String> params = new ArrayList<String>();
			List<String> usedParams = new ArrayList<String>();
			ParamList pl = cellSet.getParamList();
			if (pl != null) {
				for (int i = 0; i < pl.count(); i++) {
					params.add(pl.get(i).getName());
				}
			}

			StringBuffer buf = new StringBuffer();
			for (int r = startRow; r <= endRow; r++) {
				if (r > startRow)
					buf.append(NEWLINE);
				for (int c = startCol; c <= endCol; c++) {
					if (c > startCol)
						buf.append(TAB);
					PgmNormalCell cell = cellSet.getPgmNormalCell(r, c);
					// Empty cells add no text, but their tab separators are still written, which
					// keeps later columns aligned.
					if (!isEmptyCell(cell)) {
						String cellExpStr = cell.getExpString();
						if (StringUtils.isValidString(cellExpStr)) {
							// Constant cells are copied verbatim; only expression cells have their
							// parameter references rewritten.
							if (!cell.isConstCell()) {
								cellExpStr = toParamRefs(cellExpStr, params,
										usedParams);
							}
							buf.append(cellExpStr);
						}
					}
				}
			}

			String spl = buf.toString();
			// Wraps the whole text in double quotes and doubles each inner quote, following the
			// Excel string-literal rule: a"b becomes "a""b".
			spl = toQuotedString(spl, '"');
			String[] spls = splitSpl(spl);
			buf = new StringBuffer();

			// SPL函数
			String funcName = GMSplSE.getExcelAddinFuncName();
			// Chunks are joined as "chunk\","chunk" so splitExcelExpr can recognise a backslash
			// before a closing quote as a continuation. Two chunks "abc and def" give
			// =F("abc\","def").
			buf.append("=" + funcName + "(");
			for (int i = 0; i < spls.length; i++) {
				if (i > 0)
					buf.append(",\"");
				buf.append(spls[i]);
				if (i < spls.length - 1) {
					buf.append("\\");
					buf.append("\"");
				}
			}

			// 参数
			if (!usedParams.isEmpty()) {
				for (String pname : usedParams) {
					buf.append(",");
					pname = Escape.removeEscAndQuote(pname);
					buf.append(pname);
				}
			}
			buf.append(")");
			GM.clipBoard(buf.toString());
			return true;
		} catch (Exception ex) {
			GM.showException(ex);
		}
		return false;
	}

	/**
	 * 转成带引号的字符串
	 * 
	 * @param str
	 * @param escapeChar
	 * @return
	 */
	private String toQuotedString(String str, char escapeChar) {
		if (str == null)
			return null;
		int len = str.length();
		// The worst case is every character being a quote, which doubles, plus the two enclosing
		// quotes; hence 2*len+2.
		char[] sb = new char[2 * len + 2];
		char ch;
		sb[0] = '"';
		int j = 1;
		for (int i = 0; i < len; ++i) {
			ch = str.charAt(i);
			switch (ch) {
			case '"':
				// Each inner quote is preceded by escapeChar; with '"' this gives the
				// doubled-quote form.
				sb[j++] = escapeChar;
				sb[j++] = ch;
				break;
			default:
				sb[j++] = ch;
			}
		}
		sb[j++] = '"';
		return new String(sb, 0, j);
	}

	/**
	 * 判断某一行是否全为空
	 * 
	 * @param r
	 * @return
	 */
	private boolean isRowBlank(int r) {
		// Note cells count as empty, so a row holding only comments is trimmed from the copy.
		for (int c = 1; c <= control.cellSet.getColCount(); c++) {
			if (!isEmptyCell(control.cellSet.getPgmNormalCell(r, c))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断某一列是否全为空
	 * 
	 * @param c
	 * @return
	 */
	private boolean isColBlank(int c) {
		for (int r = 1; r <= control.cellSet.getRowCount(); r++) {
			if (!isEmptyCell(control.cellSet.getPgmNormalCell(r, c))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断单元格是否为空
	 * 
	 * @param cell
	 * @return
	 */
	private boolean isEmptyCell(PgmNormalCell cell) {
		// A missing cell is treated the same as a blank or note cell.
		if (cell == null)
			return true;
		return cell.isBlankCell() || cell.isNoteCell() || cell.isNoteBlock();
	}

	/**
	 * 将参数直接转成Excel表达式的参数
	 * 
	 * @param expStr
	 * @param params
	 * @param usedParams
	 * @return
	 */
	private String toParamRefs(String expStr, List<String> params,
			List<String> usedParams) {
		// Walks the expression token by token (quoted strings, single symbol characters,
		// identifiers) and copies each token unchanged unless it names a parameter.
		if (expStr == null)
			return null;
		int len = expStr.length();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < len;) {
			char c = expStr.charAt(i);
			if (c == '"' || c == '\'') { // 带引号的字符串
				// scanQuotation gives the index of the closing quote. -1 means the string is
				// unterminated, and the RQException aborts the whole copy; excelCopy catches and
				// shows it.
				int match = Sentence.scanQuotation(expStr, i);
				if (match == -1) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("\"" + mm.getMessage("Expression.illMatched"));
				}

				String arg = null;
				// Single-quoted text may be a quoted name. It matches as written, after escape and
				// quote removal, or when GMSplSE.isExcelName accepts it. Double-quoted strings are
				// always copied as they are.
				if (c == '\'') {
					String name = expStr.substring(i, match + 1);
					boolean isParam = params.contains(name);
					if (!isParam) {
						if (name != null) {
							name = Escape.removeEscAndQuote(name);
						}
						isParam = params.contains(name);
						if (!isParam && GMSplSE.isExcelName(name)) {
							isParam = true;
						}
					}
					if (isParam) {
						// Repeated references share one marker. For example, p, q, p becomes ?1,
						// ?2, ?1, with usedParams holding [p, q].
						int pIndex = usedParams.indexOf(name);
						if (pIndex < 0) {
							usedParams.add(name);
							pIndex = usedParams.size() - 1;
						}
						arg = "?" + (pIndex + 1);
					}
				}

				if (arg != null) {
					buf.append(arg);
				} else {
					buf.append(expStr.substring(i, match + 1));
				}
				i = match + 1;
			} else if (KeyWord.isSymbol(c)) {
				buf.append(c);
				i++;
			} else {
				String id = AppUtil.scanId(expStr, i);
				// $[...] forms are copied whole through the matching bracket so their contents are
				// never rewritten. If the bracket is unmatched, "$" falls through and is handled
				// as a plain identifier.
				if (id.equals("$") && AppUtil.isNextChar('[', expStr, i)) { // 格,#n
					int index = expStr.indexOf('[', i);
					int match = Sentence.scanBracket(expStr, index);
					if (match != -1) {
						buf.append(expStr.substring(i, match + 1));
						i = match + 1;
						continue;
					}
				}

				// 判断参数
				String arg = null;
				if (params.contains(id)) { // 参数
					// A name right after '.' is member access on some value, not the parameter, so
					// it is left alone.
					if (i == 0 || '.' != expStr.charAt(i - 1)) { // 非成员数据
						boolean needTrans = true;
						// A parameter named like a cell, such as D7, that lies inside the current
						// grid is left as is, since here it refers to that cell. A parse failure
						// is ignored and keeps needTrans true.
						if (GMSplSE.isExcelCellName(id)) { // D7
							try {
								CellLocation cl = CellLocation.parse(id);
								if (control.cellSet.getRowCount() >= cl
										.getRow()
										&& control.cellSet.getColCount() >= cl
												.getCol()) {
									needTrans = false;
								}
							} catch (Exception ex) {
							}
						}
						if (needTrans) {
							int pIndex = usedParams.indexOf(id);
							if (pIndex < 0) {
								usedParams.add(id);
								pIndex = usedParams.size() - 1;
							}
							arg = "?" + (pIndex + 1);
						}
					}
				}

				if (arg != null) {
					buf.append(arg);
				} else {
					buf.append(id);
				}
				i += id.length();
			}
		}
		return buf.toString();
	}

	/**
	 * 将SPL拆分成多个段，每个段的字符个数不能超过MAX_PART_LEN
	 * 
	 * @param spl
	 * @return
	 */
	private static String[] splitSpl(String spl) {
		// Repeatedly cuts a prefix of at most MAX_PART_LEN characters until the remainder fits.
		List<String> spls = new ArrayList<String>();
		while (spl.length() > MAX_PART_LEN) {
			int endIndex = MAX_PART_LEN;
			// Avoids splitting a run of quotes. The cut moves to the last non-quote character
			// before the run, so that character and the whole run start the next chunk. For
			// example, with x at 238 and quotes at 239 and 240, the chunk ends at 237.
			if (spl.charAt(endIndex) == '"' && spl.charAt(endIndex - 1) == '"') {
				for (int i = endIndex - 1; i >= 0; i--) {
					if (spl.charAt(i) != '"') {
						endIndex = i;
						break;
					}
				}
			}
			// If the backward search ends at index 1 or lower (the text is almost all quotes), the
			// cut falls back to the hard limit so the loop still makes progress.
			if (endIndex <= 1) {
				endIndex = MAX_PART_LEN;
			}
			spls.add(spl.substring(0, endIndex));
			spl = spl.substring(endIndex);
		}
		// The remainder is always added, so the result has at least one element.
		spls.add(spl);
		return spls.toArray(new String[spls.size()]);
	}

	// 产品ID:
	// 4:桌面版
	// 5:同SE版
	// 6:企业版
	public static final int P_DESK = 4;
	public static final int P_SE = 5;
	public static final int P_ENT = 6;
	/**
	 * The product IDs accepted by checkSerialNo; while this is null, no serial passes the product
	 * test.
	 */
	public static int[] productIds = null;

	/**
	 * 设置SN
	 * 
	 * @param productId  验证的产品ID
	 * @param serialNo   SN
	 * @throws Exception
	 */
	public static void setSerialNo(int productId, String serialNo) throws Exception {
		setSerialNo(new int[] { productId }, serialNo);
	}

	/**
	 * 设置SN
	 * 
	 * @param productIds 验证的产品ID,满足任意一个产品则通过SN校验
	 * @param serialNo   SN
	 * @throws Exception
	 */
	public static void setSerialNo(int[] productIds, String serialNo) throws Exception {
		// Stored before any validation, so even a call that fails replaces the accepted products.
		SplEditorSE.productIds = productIds;
		if (!StringUtils.isValidString(serialNo)) {
			throw new Exception(IdeCommonMessage.get().getMessage("cloudclient.emptysn"));
		}
		// Trimmed because serialToLong requires exactly 13 characters.
		serialNo = serialNo.trim();
		try {
			// Any decoding failure (bad length, bad character or cipher error) is reported as the
			// same generic invalid-serial message.
			setSerialNo(serialNo);
		} catch (Exception ex) {
			throw new Exception(IdeCommonMessage.get().getMessage("cloudclient.invalidsn"));
		}
		// After decoding, the full check runs, and its specific exception reaches the caller.
		checkSerialNo();
	}

	/**
	 * 验证SN是否合法
	 * 
	 * @return true：合法；false：不合法
	 */
	public static boolean isValidSerialNo() {
		try {
			checkSerialNo();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * 检查SN
	 * 
	 * @throws Exception
	 */
	public static void checkSerialNo() throws Exception {
		// Checks run in order: product, check field, expiry, then release date. The first failure
		// throws with its own message.
		int snProductId = getProduct();

		// 验证产品ID
		boolean isValidProduct = false;
		if (productIds != null) {
			for (int pid : productIds) {
				if (snProductId == pid) {
					isValidProduct = true;
					break;
				}
			}
		}
		if (!isValidProduct) {
			throw new Exception(IdeCommonMessage.get().getMessage("cloudclient.snproduct"));
		}

		// The decoded 16-bit check field must be zero; any other value rejects the serial.
		if (getCheckValue() != 0) {
			throw new Exception(IdeCommonMessage.get().getMessage("cloudclient.sncheck"));
		}
		long expTime = getExpiration();
		// An expiration of 0 means no time limit and skips both date checks.
		if (expTime > 0) {
			// Only a serial that is both commercial and a sale copy is exempt from wall-clock
			// expiry; all others expire.
			if (!isCommercial() || !getSale()) {
				long now = System.currentTimeMillis();
				if (now > expTime) {
					throw new Exception(IdeCommonMessage.get().getMessage("sn.exp"));
				}
			}
			// Even exempt serials fail when the running release is dated after expiration. A
			// release date of 0 (unknown) never exceeds a positive expTime.
			long releaseDate = getReleaseDate();
			if (releaseDate > expTime) {
				throw new Exception(IdeCommonMessage.get().getMessage("sn.serviceexp"));
			}
		}
	}

	/**
	 * 获取当前版本的发布日期
	 * 
	 * @return
	 */
	private static long getReleaseDate() {
		String sReleaseDate = "";
		// 如果是企业版,验证版本
		boolean isEnt = false;
		if (productIds != null) {
			for (int pid : productIds) {
				if (P_ENT == pid) {
					isEnt = true;
					break;
				}
			}
		}
		// The release date is only looked up when P_ENT is among the accepted products; it is read
		// reflectively from a static RELEASE_DATE field, and any reflection failure is ignored.
		if (isEnt) {
			try {
				Class clazz = Class.forName("");
				Field field = clazz.getDeclaredField("RELEASE_DATE");
				field.setAccessible(true);
				sReleaseDate = (String) field.get(null);
			} catch (Exception e) {
			}
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			// A string that does not parse as yyyy-MM-dd yields 0, which disables the release-date
			// test in checkSerialNo.
			date = df.parse(sReleaseDate);
		} catch (ParseException e) {
			return 0; // 取不到版本时间时返回0
		}
		return date.getTime();
	}

	// 序列号
	private static String serialNo = null;

	// 序列号对应的值
	private static long serialValue = 0x40L;

	// 设置序列号字符串
	public static void setSerialNo(String s) throws Exception {
		// serialNo is updated before decoding; if decoding throws, serialValue keeps its previous
		// value.
		serialNo = s;
		long n = decodeSerialNo(s);
		long check = (n >>> 16) & 0xFFFFL;
		serialValue = n;
	}

	// 是否是商用版本
	public static boolean isCommercial() {
		return (serialValue & 0x01l) == 1l;
	}

	// 商用版本时，是否是销售版本
	public static boolean getSale() {
		return ((serialValue >>> 1) & 0x01l) == 1l;
	}

	// 获取SPL产品序号
	public static int getProduct() {
		// Three bits, so the product number ranges from 0 to 7.
		return (int) ((serialValue >>> 3) & 0x07l);
	}

	private static int getValidMonths() {
		// Ten bits, so the month count ranges from 0 to 1023.
		return (int) ((serialValue >>> 6) & 0x03FFl);
	}

	// 获取过期时间
	public static long getExpiration() {
		// Expiration is the fixed base set below plus n months; for example, n = 12 gives twelve
		// months after the base. Zero months means no expiration.
		int n = getValidMonths();
		if (n <= 0) {
			return 0;
		} else {
			GregorianCalendar gc = new GregorianCalendar();
			gc.set(2020, Calendar.JANUARY, 1, 0, 0, 0);
			gc.add(Calendar.MONTH, n);
			return gc.getTimeInMillis();
		}
	}

	private static int getCheckValue() {
		return (int) ((serialValue >>> 16) & 0xFFFFl);
	}

	// 获取序列号计数
	public static int getNo() {
		// Takes the bits from 32 upward, narrowed to int.
		return (int) ((serialValue >>> 32) & 0xFFFFFFFFFFFFFFFFl);
	}

	/*
	 * 用字符串解码序列号，返回long整数
	 */

	private static long decodeSerialNo(String s) throws Exception {
		// Packs the string into a long, turns it into 8 big-endian bytes, decrypts them as one DES
		// block in CBC mode and repacks the result. The input is exactly one 8-byte block, which
		// is why NoPadding is used.
		byte[] pwd = "".getBytes("utf-8");
		DESKeySpec dks = new DESKeySpec(pwd);
		SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
		Key key = skf.generateSecret(dks);

		byte[] iv = "12345678".getBytes("utf-8");
		IvParameterSpec ips = new IvParameterSpec(iv);
		long v = serialToLong(s);
		byte[] input = longToBytes(v);
		Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, ips);
		byte[] output = cipher.doFinal(input);
		return bytesToLong(output);

	}

	// long转化成bytes
	private static byte[] longToBytes(long v) {
		// Big-endian: buf[0] holds the most significant byte.
		byte[] buf = new byte[8];
		buf[0] = (byte) (v >>> 56);
		buf[1] = (byte) (v >>> 48);
		buf[2] = (byte) (v >>> 40);
		buf[3] = (byte) (v >>> 32);
		buf[4] = (byte) (v >>> 24);
		buf[5] = (byte) (v >>> 16);
		buf[6] = (byte) (v >>> 8);
		buf[7] = (byte) (v >>> 0);
		return buf;
	}

	// bytes转化成long
	private static long bytesToLong(byte[] buf) {
		// buf[0] is not masked, so its sign becomes the sign of the long; the other bytes are
		// masked to 0..255 so sign extension cannot corrupt the higher bits.
		return (((long) buf[0] << 56) + ((long) (buf[1] & 255) << 48) + ((long) (buf[2] & 255) << 40)
				+ ((long) (buf[3] & 255) << 32) + ((long) (buf[4] & 255) << 24) + ((buf[5] & 255) << 16)
				+ ((buf[6] & 255) << 8) + ((buf[7] & 255) << 0));
	}

	// 序列号转成long
	private static long serialToLong(String s) {
		// Each character's index in this 32-character alphabet is a 5-bit digit, most significant
		// first. For example, twelve A's followed by B decode to 1.
		String map = "ABCDEFGHIJKLMNOPQRSTUVWXYZ123456";

		long ll = 0;
		if (s.length() != 13) {
			throw new RuntimeException("invalid serial number length");
		}

		for (int i = 0; i < 13; ++i) {
			char ch = s.charAt(i);
			long pos = map.indexOf(ch);
			if (pos < 0) {
				throw new RuntimeException("invalid char");
			}

			// shift left
			pos <<= (12 - i) * 5;
			ll += pos;
		}

		return ll;
	}

	/**
	 * Excel表达式转换为SPL
	 */
	public boolean excelPaste() {
		if (!checkSN())
			return false;
		// Commits any open cell edit before the grid is replaced.
		control.getContentPanel().submitEditor();
		String expStr = GM.clipBoard();
		if (!StringUtils.isValidString(expStr)) {
			return false;
		}
		expStr = expStr.trim();
		if (expStr.toLowerCase().startsWith("")
				&& expStr.endsWith(")")) {
			expStr = expStr.substring("".length(),
					expStr.length() - 1).trim();
		} else if (expStr.toUpperCase().startsWith("")
				&& expStr.endsWith(")")) {
			expStr = expStr.substring("".length(),
					expStr.length() - 1).trim();
		} else {
			// Text not shaped as the expected call is rejected with a message naming the add-in
			// function, and the sheet is left unchanged.
			JOptionPane.showMessageDialog(GV.appFrame,
					IdeSplMessage.get().getMessage("spleditor.errorexcelspl",
							GMSplSE.getExcelAddinFuncName()));
			return false;
		}

		// 所有的命令
		Vector<IAtomicCmd> cmds = getClearRectCmds(new CellRect(1, 1,
				control.cellSet.getRowCount(), control.cellSet.getColCount()),
				(byte) 0);
		ParamList pl = new ParamList();
		// An empty call clears the grid and installs an empty parameter list.
		if (!StringUtils.isValidString(expStr)) {
			addParamCmd(cmds, pl);
			executeCmd(cmds);
			control.getContentPanel().initEditor((byte) 2);
			return true;
		}
		expStr = expStr.trim();
		// The first argument must be a quoted string holding the SPL.
		if (!expStr.startsWith("\"")) {
			JOptionPane.showMessageDialog(GV.appFrame,
					IdeSplMessage.get().getMessage("spleditor.errorexcelspl",
							GMSplSE.getExcelAddinFuncName()));
			return false;
		}
		try {
			List<String> args = new ArrayList<String>();
			// Element 0 is the SPL text; the following elements are the argument expressions, in
			// order.
			List<String> splAndArgs = splitExcelExpr(expStr);
			String spl = splAndArgs.get(0);
			for (int i = 1; i < splAndArgs.size(); i++) {
				String arg = splAndArgs.get(i);
				// A blank argument is named argN from its 1-based position; for example, a blank
				// third argument becomes arg3.
				if (!StringUtils.isValidString(arg)) {
					arg = "arg" + i;
				}
				args.add(arg);
			}
			// The parameter list is only replaced when arguments exist; otherwise the existing
			// parameters stay.
			if (!args.isEmpty()) {
				for (String arg : args) {
					pl.add(new Param(arg, (byte) 0, null));
				}
				addParamCmd(cmds, pl);
			}

			if (!StringUtils.isValidString(spl)) {
				executeCmd(cmds);
				control.getContentPanel().initEditor((byte) 2);
				setDataChanged(true);
				return true;
			}

			PgmCellSet cellSet = ExcelApi.excelSplToCellSet(spl, true);
			// 调整行列数
			boolean isAdd = false;
			// The grid only grows, never shrinks. The growth commands run at once so that the
			// target cells exist before AtomicCell looks them up below.
			if (control.cellSet.getRowCount() < cellSet.getRowCount()) {
				cmds.add(getAppendRows(cellSet.getRowCount()
						- control.cellSet.getRowCount()));
				isAdd = true;
			}
			if (control.cellSet.getColCount() < cellSet.getColCount()) {
				cmds.add(getAppendCols(cellSet.getColCount()
						- control.cellSet.getColCount()));
				isAdd = true;
			}
			if (isAdd) { // 需要改变行列数
				executeCmd(cmds); // 执行命令
				cmds.clear();
			}

			for (int r = 1; r <= cellSet.getRowCount(); r++) {
				for (int c = 1; c <= cellSet.getColCount(); c++) {
					PgmNormalCell cell = cellSet.getPgmNormalCell(r, c);
					if (cell == null) {
						continue;
					}
					String cellExpStr = cell.getExpString();
					if (cellExpStr != null) {
						cellExpStr = cellExpStr.trim();
					}

					// 将参数转成普通文字
					if (!args.isEmpty()) {
						// Turns ?n markers back into the argument expressions given in the
						// formula.
						cellExpStr = replaceArgs(cellExpStr, args,
								cell.getCellId());
					}

					PgmNormalCell toCell = control.cellSet.getPgmNormalCell(r,
							c);
					// Each cell write is its own atomic command, so the final executeCmd applies
					// the whole paste as one batch.
					AtomicCell ac = new AtomicCell(control, toCell);
					ac.setProperty((byte) 1);
					ac.setValue(cellExpStr);
					cmds.add(ac);
				}
			}
			executeCmd(cmds); // 执行命令
			control.getContentPanel().initEditor((byte) 2);
			setDataChanged(true);
			return true;
		} catch (Exception ex) {
			GM.showException(ex);
		}
		return false;
	}

	// 参数拆分
	private List<String> splitExcelExpr(String expStr) {
		// Scans the quoted SPL, which may be split across chunks. A closing quote preceded by a
		// backslash and followed by a comma continues into the next chunk. A closing quote without
		// a backslash ends the SPL, and argStart marks where the arguments begin.
		List<String> list = new ArrayList<String>();
		expStr = expStr.trim();
		int len = expStr.length();
		StringBuffer buf = new StringBuffer();
		int lastIndex = 0;
		int argStart = -1; // 参数开始位置
		boolean isMatched = false;
		loop: for (int i = 0; i < len; i++) {
			char c = expStr.charAt(i);
			if (c == '"') {
				// The first chunk keeps its opening quote; for later chunks, lastIndex skips the
				// quote that opens them.
				if (i == 0)
					lastIndex = i;
				else
					lastIndex = i + 1;
				for (int j = i + 1; j < len; j++) {
					c = expStr.charAt(j);
					if (c == '"') {
						j++;
						// A closing quote at or next to the end ends the SPL with no arguments.
						if (j >= len - 1) {
							isMatched = true;
							buf.append(expStr.substring(lastIndex, j));
							break loop;
						}
						c = expStr.charAt(j);
						// A quote followed by another quote is a doubled, escaped quote, and
						// scanning continues past it.
						if (c != '"') {
							if (expStr.charAt(j - 2) != ((String) "\\")
									.charAt(0)) {
								argStart = j;
								isMatched = true;
								buf.append(expStr.substring(lastIndex, j));
								break loop;
							} else if (AppUtil.isNextChar(',', expStr, j)) {
								// j-2 drops the trailing backslash and quote; i jumps to the
								// comma, so the outer loop then reaches the next chunk's opening
								// quote.
								buf.append(expStr.substring(lastIndex, j - 2));
								int index = expStr.indexOf(',', j);
								i = index;
								break;
							} else {
								// A backslash-quote not followed by a comma is treated as
								// malformed.
								MessageManager mm = EngineMessage.get();
								throw new RQException("\"" + mm.getMessage("Expression.illMatched"));
							}
						}
					}
				}
			}
		}
		// No terminating quote was found anywhere, so the text is rejected.
		if (!isMatched) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("\"" + mm.getMessage("Expression.illMatched"));
		}
		String spl = buf.toString();
		list.add(spl.trim());
		if (argStart != -1) {
			String args = expStr.substring(argStart);
			// substring(1) drops the comma that separates the SPL literal from the arguments.
			args = args.trim().substring(1);
			ArgumentTokenizer at = new ArgumentTokenizer(args);
			while (at.hasMoreTokens()) {
				String arg = at.nextToken();
				if (arg != null) {
					arg = arg.trim();
				}
				list.add(arg);
			}
		}
		return list;
	}

	// 参数命令
	private void addParamCmd(Vector<IAtomicCmd> cmds, ParamList pl) {
		// Wraps the new parameter list in a command so that replacing the parameters is part of
		// the same batch as the cell edits.
		AtomicSpl as = new AtomicSpl(control);
		as.setType((byte) 7);
		as.setValue(pl);
		cmds.add(as);
	}

	/**
	 * 将Excel表达式中的?1 ?2 ? ... 替换成实际的表达式
	 * 
	 * @param expStr
	 * @param args
	 * @return
	 */
	private static String replaceArgs(String expStr, List<String> args,
			String cellId) {
		// Mirrors toParamRefs. A bare ? takes the next argument in sequence; ?n takes the n-th
		// argument and sets the sequence so a later bare ? takes n+1. With args [a,b,c], "?2+?"
		// yields b then c.
		if (expStr == null)
			return null;
		int len = expStr.length();
		StringBuffer buf = new StringBuffer();
		int argIndex = 0;
		for (int i = 0; i < len;) {
			char c = expStr.charAt(i);
			if (c == '"' || c == '\'') { // 带引号的字符串
				int match = Sentence.scanQuotation(expStr, i);
				if (match == -1) {
					MessageManager mm = EngineMessage.get();
					Logger.error(cellId + ": " + "\""
							+ mm.getMessage("Expression.illMatched"));
					// On an unterminated quote the error is logged with the cell id and the
					// original text is returned, so one bad cell does not stop the paste.
					return expStr;
				}

				buf.append(expStr.subSequence(i, match + 1));
				i = match + 1;
			} else if (KeyWord.isSymbol(c)) {
				buf.append(c);
				i++;
			} else {
				String id = AppUtil.scanId(expStr, i);
				if (id.equals("$") && AppUtil.isNextChar('[', expStr, i)) { // 格,#n
					int index = expStr.indexOf('[', i);
					int match = Sentence.scanBracket(expStr, index);
					if (match != -1) {
						buf.append(expStr.subSequence(i, match + 1));
						i = match + 1;
						continue;
					}
				}

				// 判断参数
				if (KeyWord.isArg(id)) { // 参数
					String arg = null;
					if ("?".equals(id)) {
						arg = args.get(argIndex);
						argIndex++;
					} else {
						String sNum = id.substring("?".length());
						try {
							int num = Integer.parseInt(sNum);
							// ?0 or a negative number leaves arg null, and the marker is copied
							// unchanged.
							if (num > 0) {
								// A number larger than the argument count is logged, and the cell
								// keeps its original text.
								if (args.size() < num) { // 参数个数不匹配
									Logger.error(cellId
											+ ": "
											+ IdeSplMessage
													.get()
													.getMessage(
															"spleditor.excelparamnotmatch",
															id));
									return expStr;
								}
								arg = args.get(num - 1);
								argIndex = num;
							}
						} catch (Exception ex) {
							Logger.error(IdeSplMessage.get().getMessage(
									"spleditor.excelparamnumerror", cellId, id),
									ex);
							return expStr;
						}
					}
					if (arg != null) {
						// The argument text is inserted through Escape.addEscAndQuote, not as raw
						// text.
						buf.append(Escape.addEscAndQuote(arg, false));
					} else {
						buf.append(id);
					}
					i += id.length();
				} else {
					buf.append(id);
					i += id.length();
				}
			}
		}
		return buf.toString();
	}

	/**
	 * 全部复制为Excel表达式
	 */
	protected void altC() {
		// Shortcut hook; the boolean result is ignored because excelCopy reports its own errors.
		excelCopy();
	}

	/**
	 * 从Excel表达式全部粘贴为SPL
	 */
	protected void altV() {
		// Shortcut hook for pasting; excelPaste shows its own messages and errors.
		excelPaste();
	}
}
