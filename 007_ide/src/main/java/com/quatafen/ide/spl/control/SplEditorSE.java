/*
 * Extends the SPL grid editor with two clipboard conversions to and from a spreadsheet add-in
 * formula, plus a static license gate. excelCopy flattens the used cell block into tab- and
 * newline-separated text and rewrites parameter references as numbered ?n placeholders. It then
 * quotes the text, splits it into chunks of at most 240 characters, and puts a function-call
 * formula on the clipboard. excelPaste parses such a formula back, rebuilds the parameter list and
 * writes each cell through one batch of atomic commands. The license members all read one static
 * long, serialNo, through bit-field getters. checkSerialNo rejects any product that is not in
 * productIds, so setSerialNo(int[], String) must run first.
 */
package com.quatafen.ide.spl.control;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.Area;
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
import com.quatafen.ide.common.control.CellSelection;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.AtomicCell;
import com.quatafen.ide.spl.AtomicSpl;
import com.quatafen.ide.spl.GMSplSE;
import com.quatafen.ide.spl.GVSpl;
import com.quatafen.ide.spl.SheetSplSE;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.ide.spl.resources.IdeSplSEMessage;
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

/**
 * 脚本代码编辑区
 *
 */
public class SplEditorSE extends SplEditor{
	/**
	 * 构造函数
	 * @param sheet SheetSplSE
	 */
	public SplEditorSE(SheetSplSE sheet) {
		super(sheet);
	}

	/**
	 * 返回编辑控件对象
	 * @param rows
	 * @param cols
	 * @return
	 */
	@Override
	protected EditControl newEditControl(int rows, int cols) {
		// Creates the SE edit control sized to the given rows and columns and binds it to this
		// editor's sheet before handing it back.
		EditControlSE control = new EditControlSE((SheetSplSE)sheet, rows, cols);
		control.setSheet(sheet);
		return control;
	}

	/**
	 * 检查序列号
	 * @return
	 */
	protected boolean checkSN() {
		// Both Excel actions call this first and return false without touching the clipboard or
		// grid when it fails; subclasses can override it to change the gate.
		return GMSplSE.checkSerialNo();
	}
	
	/**
	 * 复制脚本到Excel
	 * 
	 * @return true：成功；false：失败
	 */
	public boolean excelCopy() {
		if (!checkSN())
			return false;
		
		try {
			// Commits any text still in the cell editor, so expressions typed but not yet
			// submitted are included in the copy.
			control.getContentPanel().submitEditor();
			PgmCellSet cellSet = control.cellSet;
			int startRow = 1;
			int startCol = 1;
			int endRow = cellSet.getRowCount();
			int endCol = cellSet.getColCount();

			// Trims trailing rows holding only null, blank or note cells, e.g. 10 rows with
			// content only up to row 4 gives endRow 4. If every row is useless no break happens
			// and endRow keeps the full row count; leading rows are never trimmed because startRow
			// stays 1.
			for (int r = cellSet.getRowCount(); r >= 1; r--) {
				if (!isUselessRow(r)) {
					endRow = r;
					break;
				}
			}

			// Same trimming for trailing columns, checked over every row of each column.
			for (int c = cellSet.getColCount(); c >= 1; c--) {
				if (!isUselessCol(c)) {
					endCol = c;
					break;
				}
			}

			// params holds every declared parameter name. usedParams collects referenced ones in
			// first-use order, and that order fixes both the ?n numbers and the trailing formula
			// arguments.
			List<String> params = new ArrayList<String>();
			List<String> usedParams = new ArrayList<String>();
			ParamList pl = cellSet.getParamList();
			if (pl != null) {
				for (int i = 0; i < pl.count(); i++) {
					params.add(pl.get(i).getName());
				}
			}

			StringBuffer buf = new StringBuffer();
			// Separators are written even for useless cells so grid positions survive, e.g. a 2x2
			// block with B1 blank yields "A1\t" then "\n" then "A2\tB2".
			for (int r = startRow; r <= endRow; r++) {
				if (r > startRow) {
					buf.append(ROW_SEP);
				}
				for (int c = startCol; c <= endCol; c++) {
					if (c > startCol) {
						buf.append(COL_SEP);
					}
					PgmNormalCell cell = cellSet.getPgmNormalCell(r, c);
					if (!isUselessCell(cell)) {
						String cellExpStr = cell.getExpString();
						if (StringUtils.isValidString(cellExpStr)) {
							// Constant cells are copied verbatim; only expression cells get
							// parameter names swapped for placeholders.
							if (!cell.isConstCell()) {
								cellExpStr = replaceCopyParam(cellExpStr, params, usedParams);
							}
							buf.append(cellExpStr);
						}
					}
				}
			}
			String spl = buf.toString();
			// Wraps the whole script in one pair of quotes and doubles each inner quote, e.g. a"b
			// becomes "a""b".
			spl = addEscAndQuote(spl, '"');

			String[] spls = splitExcelSpl(spl);
			buf = new StringBuffer();
			String funcName = GMSplSE.getExcelAddinFuncName();
			// Each chunk becomes its own string argument: every chunk but the last ends with \"
			// and every chunk after the first starts with ,". Two chunks P1, P2 thus give
			// =F(P1\","P2), which parseExcelSpl joins back.
			buf.append("=" + funcName + "(");
			for (int i = 0; i < spls.length; i++) {
				if (i > 0) {
					buf.append(",\"");
				}
				buf.append(spls[i]);
				if (i < spls.length - 1) {
					buf.append("\\");
					buf.append("\"");
				}
			}

			// Used parameters follow as plain arguments in usedParams order, so the i-th extra
			// argument feeds ?i.
			if (!usedParams.isEmpty()) {
				for (String pname : usedParams) {
					buf.append(",");
					// Strips quotes from names that were captured in their single-quoted form by
					// replaceCopyParam.
					pname = Escape.removeEscAndQuote(pname);
					buf.append(pname);
				}
			}
			buf.append(")");
			GM.clipBoard(buf.toString());
			return true;
		} catch (Exception ex) {
			// Any failure is shown to the user. The clipboard is written only on the success path
			// above.
			GM.showException(GV.appFrame, ex);
			return false;
		}
	}
	
	/**
	 * 添加转义字符和两端双引号
	 * @param str
	 * @param escapeChar
	 * @return
	 */
	private String addEscAndQuote(String str, char escapeChar) {
		if (str == null) {
			return null;
		}

		int len = str.length();
		// The worst case doubles every character (all quotes) plus the two surrounding quotes, so
		// 2*len+2 slots always suffice; only the first j are turned into the result.
		char[] sb = new char[2 * len + 2];
		sb[0] = '"';
		int j = 1;
		for (int i = 0; i < len; i++) {
			char ch = str.charAt(i);
			switch (ch) {
			case '"':
				sb[j++] = escapeChar;
				sb[j++] = '"';
				break;
			default:
				sb[j++] = ch;
				break;
			}
		}
		sb[j++] = '"';

		return new String(sb, 0, j);
	}

	/**
	 * A row counts as useless only when every column in it holds a null, blank or note cell.
	 */
	private boolean isUselessRow(int r) {
		for (int c = 1; c <= control.cellSet.getColCount(); c++) {
			if (!isUselessCell(control.cellSet.getPgmNormalCell(r, c))) {
				return false;
			}
		}
		return true;
	}

	private boolean isUselessCol(int c) {
		for (int r = 1; r <= control.cellSet.getRowCount(); r++) {
			if (!isUselessCell(control.cellSet.getPgmNormalCell(r, c))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null counts as useless, so positions without a cell object are skipped like blank ones.
	 */
	private boolean isUselessCell(PgmNormalCell cell) {
		if (cell == null) {
			return true;
		}
		if (cell.isBlankCell() || cell.isNoteCell() || cell.isNoteBlock()) {
			return true;
		}
		return false;
	}

	/**
	 * Walks the expression token by token (quoted text, symbols, identifiers), advancing i by each
	 * token's length. Declared parameters become ?n, where n is the parameter's 1-based position
	 * in usedParams.
	 */
	private String replaceCopyParam(String expStr, List<String> params, List<String> usedParams) {
		if (expStr == null) {
			return null;
		}

		int len = expStr.length();
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < len;) {
			char c = expStr.charAt(i);
			if (c == '"' || c == '\'') { // 是双引号或单引号
				// scanQuotation gives the index of the closing quote; -1 throws, which aborts
				// excelCopy with an error dialog.
				int match = Sentence.scanQuotation(expStr, i);
				if (match == -1) { // 双引号不匹配
					MessageManager mm = EngineMessage.get();
					throw new RQException("\"" + mm.getMessage("Expression.illMatched"));
				} else { // 不参与转换
					String arg = null;
					// Only single-quoted text can name a parameter; double-quoted strings are
					// copied unchanged.
					if (c == '\'') {
						String name = expStr.substring(i, match + 1);
						// First tries the quoted form, then the unquoted form, then accepts any
						// name GMSplSE.isExcelName approves, so a quoted name can become a
						// placeholder without being declared.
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
							// A repeated name reuses its number, e.g. 'x'+'x' becomes ?1+?1 and
							// adds x to usedParams once.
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
				}
			} else if (KeyWord.isSymbol(c)) {
				// 符号
				buf.append(c);
				i++;
			} else {
				// 变量标识
				String id = AppUtil.scanId(expStr, i);
				// A $[...] block is copied whole, so names inside it are never replaced.
				if (id.equals("$") && AppUtil.isNextChar('[', expStr, i)) {
					int index = expStr.indexOf('[', i);
					int match = Sentence.scanBracket(expStr, index);
					if (match != -1) {
						buf.append(expStr.substring(i, match + 1));
						i = match + 1;
						continue;
					}
				}
				String arg = null;
				// Replaces only declared names not preceded by '.', so a member access like a.x
				// keeps x.
				if (params.contains(id) && (i == 0 || '.' != expStr.charAt(i - 1))) { // 是变量名也可能是excel单元格
					boolean needTrans = true;
					// A parameter named like a cell reference stays a reference when it parses to
					// a row and column inside the current grid. For example, in a 5x5 grid a
					// parameter A3 is kept while Z99 becomes ?n; a parse failure keeps needTrans
					// true.
					if (GMSplSE.isExcelCellName(id)) {
						try {
							CellLocation cl = CellLocation.parse(id);
							if (control.cellSet.getRowCount() >= cl.getRow() && control.cellSet.getColCount() >= cl.getCol()) {
								needTrans = false;
							}
						} catch (Exception e) {}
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
	 * Column and row separators of the flattened grid text, matching the tab and newline layout
	 * excelCopy writes.
	 */
	private static final String COL_SEP = "\t";
	private static final String ROW_SEP = "\n";
	/**
	 * Maximum length of one string argument in the generated formula, used by splitExcelSpl.
	 */
	private static final int EXCEL_EXP_LENGTH = 240;
	/**
	 * 把表达式列表按照240的长度放到数组中去
	 * @param spl String 表达式
	 * @return String[]
	 */
	private static String[] splitExcelSpl(String spl) {
		List<String> spls = new ArrayList<String>();
		while (spl.length() > EXCEL_EXP_LENGTH) {
			int endIndex = EXCEL_EXP_LENGTH;

			// Avoids cutting inside a doubled-quote escape. When characters 239 and 240 are both
			// quotes, the cut moves back to the last non-quote character, which starts the next
			// chunk. E.g. index 237 'a' followed by quotes gives a 237-character chunk.
			if (spl.charAt(endIndex) == '"' && spl.charAt(endIndex - 1) == '"') {
				for (int i = endIndex - 1; i >= 0; i--) {
					if (spl.charAt(i) != '"') {
						endIndex = i;
						break;
					}
				}
			}

			// If the backward scan lands at index 0 or 1, the cut falls back to 240 so each pass
			// still removes a full chunk.
			if (endIndex <= 1) {
				endIndex = EXCEL_EXP_LENGTH;
			}
			spls.add(spl.substring(0, endIndex));
			spl = spl.substring(endIndex);
		}
		// The remainder, at most 240 characters, is always added, so the array is never empty;
		// text of exactly 240 characters gives one chunk.
		spls.add(spl);
		return spls.toArray(new String[spls.size()]);
	}
	/**
	 * Packed license word read by the getters below. The default 0x40 decodes to type 0 (T_FREE),
	 * product 0 and a month count of 1; deleteSN restores it.
	 */
	private static long serialNo = 0x40;

	/**
	 * 集算器单机版
	 */
	public static final int P_MODEL   = 0;
	/**
	 * SPL报表
	 */
	public static final int P_RPT   = 1;
	/** 桌面版 */	
	public static final int P_CALC  = 3;
	/**
	 * 集算器桌面版
	 */
	public static final int P_SPLDES= 4;
	/**
	 * 集算器标准版
	 */
	public static final int P_SPLSTD= 5;
	/**
	 * 集算器企业版
	 */
	public static final int P_SPLENT= 6;
	/**
	 * 企业版定制
	 */
	public static final int P_SPLPRO= 7;

	/**
	 * 试用
	 */
	public static final int T_TRAIL = 2;
	/**
	 * 订阅
	 */
	public static final int T_SUBS  = 1;
	/**
	 * 销售
	 */
	public static final int T_SALE = 3;
	/**
	 * 不限制
	 */
	public static final int T_FREE  = 0;

	/**
	 * 对序列号字符串进行解密，并根据结果设置到对应的属性
	 * @param s
	 * @throws Exception
	 */
	public static void setSerialNo(String s) throws Exception {
		// dec throws on a malformed string before serialNo is assigned, so a bad string leaves the
		// old value. Validity is checked separately by checkSerialNo.
		long n = dec(s);
		long check = n >>> 16 & 0xffffL;

		serialNo = n;
	}

	/**
	 * GetType
	 * @return int 返回类型 (0:不限制;1:订阅;2:试用;3:销售)
	 */
	public static int getType() {
		// Bits 0-1 hold the license type, matching the T_ constants.
		return (int) (serialNo & 0x03);
	}

	/**
	 * 返回产品编号
	 * @return
	 */
	public static int getProduct() {
		// Bits 3-5 hold the product code, 0 to 7.
		return (int) (serialNo >>> 3 & 0x07);
	}

	/**
	 * 返回过期月数
	 * @return
	 */
	public static int getTimeout() {
		// Bits 6-15 hold a month count from 0 to 1023.
		return (int) (serialNo >>> 6 & 0x03ff);
	}

	/**
	 * 返回过期时间 ms
	 * @return
	 */
	public static long getExpiration() {
		// Counts the month field forward from a fixed base month set in code. A count of 0 returns
		// 0, which checkSerialNo treats as no expiry.
		int n = getTimeout();
		if (n <= 0) {
			return 0;
		}
		GregorianCalendar gc = new GregorianCalendar();
		gc.set(2020, 0, 1, 0, 0, 0);
		gc.add(Calendar.MONTH, n);
		return gc.getTimeInMillis();
	}

	/**
	 * 返回校验码
	 * @return
	 */
	public static int getCheck() {
		// Bits 16-31; checkSerialNo accepts the number only when this field is 0.
		return (int) (serialNo >>> 16 & 0xffff);
	}

	/**
	 * 专用功能特征标识
	 */
	public static int getFPs() {
		// Bits 56-63 hold eight feature flags; getFP tests one of them.
		return (int) (serialNo >>> 56 & 0xff);
	}

	/**
	 * 指定功能特征位为1时返回true
	 * @param p
	 * @return
	 */
	public static boolean getFP(int p) {
		// Addition binds tighter than >>>, so this shifts by 56+p and tests feature bit p; the
		// callers below use p from 0 to 5.
		if ((serialNo >>> 56 + p & 1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 序列号
	 */
	public static int getNo() {
		// Bits 32-55 hold a 24-bit number.
		return (int) (serialNo >>> 32 & 0xffffff);
	}

	/**
	 * Turns the 13-character text into a 64-bit value and DES-CBC decrypts those eight bytes
	 * without padding. The output bytes are read back as a long; length or character errors throw
	 * from toLong(String).
	 */
	private static long dec(String s) throws Exception {
		byte[] pwd = "".getBytes("utf-8");
		DESKeySpec dks = new DESKeySpec(pwd);
		SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
		Key key = skf.generateSecret(dks);

		byte[] iv = "12345678".getBytes("utf-8");
		IvParameterSpec ips = new IvParameterSpec(iv);

		long v = toLong(s);
		byte[] input = toBytes(v);
		Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, ips);
		byte[] output = cipher.doFinal(input);
		return toLong(output);
	}

	/**
	 * Big-endian split, most significant byte first, matching toLong(byte[]).
	 */
	private static byte[] toBytes(long v) {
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

	private static long toLong(byte[] buf) {
		// Only the first byte keeps its sign; the others are masked with 255 so sign extension
		// can't leak into higher bits.
		return (((long) buf[0] << 56) + ((long) (buf[1] & 255) << 48)
				+ ((long) (buf[2] & 255) << 40)
				+ ((long) (buf[3] & 255) << 32)
				+ ((long) (buf[4] & 255) << 24) + ((buf[5] & 255) << 16)
				+ ((buf[6] & 255) << 8) + ((buf[7] & 255) << 0));
	}

	/**
	 * Writes the value as 13 base-32 digits using the same alphabet as toLong(String), most
	 * significant digit first.
	 */
	private static String toStr(long ll) {
		String map = "ABCDEFGHIJKLMNOPQRSTUVWXYZ123456";
		StringBuilder sb = new StringBuilder(13);
		for (int i = 12; i >= 0; i--) {
			long x = ll >>> (i * 5);
			x &= 0x1f;
			sb.append(map.charAt((int) x));
		}
		return sb.toString();
	}

	/**
	 * Reads exactly 13 base-32 digits, each a character's index in the alphabet, e.g.
	 * "AAAAAAAAAAAAB" gives 1. The first digit is shifted by 60 bits, so only its low 4 bits fit
	 * in the long.
	 */
	private static long toLong(String s) {
		String map = "ABCDEFGHIJKLMNOPQRSTUVWXYZ123456";
		long ll = 0;
		if (s.length() != 13) {
			throw new RuntimeException("invalid serial number length");
		}
		for (int i = 0; i < 13; i++) {
			char ch = s.charAt(i);
			long pos = map.indexOf(ch);
			if (pos < 0) {
				throw new RuntimeException("invalid char");
			}
			pos <<= (12 - i) * 5;
			ll += pos;
		}
		return ll;
	}

	/**
	 * 删除序列号内容
	 */
	public static void deleteSN() {
		serialNo = 0x40;
	}

	/**
	 * 免费版判断
	 * @return
	 */
	public static boolean isFree() {
		// Counts as free when the stored number fails checkSerialNo for any reason or its type
		// field is T_FREE.
		try {
			checkSerialNo();
		
			if (getType() == T_FREE) {
				return true;
			} else {
				return false;
			}
		} catch (Throwable e) {
			return true;
		}
	}

	/**
	 * 试用版判断
	 * @return
	 */
	public static boolean isTrial() {
		// Reads only the type field and does no validity check, like isSubs and isSale.
		if (getType() == T_TRAIL) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 是否是订阅版
	 * @return
	 */
	public static boolean isSubs() {
		if (getType() == T_SUBS) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 是否是销售版
	 * @return
	 */
	public static boolean isSale() {
		if (getType() == T_SALE) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 产品代码
	 */
	public static int []productIds= null;
	
	/**
	 * 进一步解析序列号，并设置一些属性值
	 * @param productIds int[]  产品型号
	 * @param serialNoStr String 序列号
	 * @throws Exception
	 */
	public static void setSerialNo(int []productIds, String serialNoStr) throws Exception {
		// Stored before any check, so productIds keeps the new array even when the serial number
		// is rejected.
		SplEditorSE.productIds = productIds;
		if (!StringUtils.isValidString(serialNoStr)) {
			throw new Exception(getNoSNMessage());
		}
		serialNoStr = serialNoStr.trim();
		// Decoding replaces serialNo, so the previous value is kept to restore it if validation
		// fails.
		long oldSerialNo = serialNo;
		try {
			setSerialNo(serialNoStr);
		} catch (Exception ex) {
			throw new Exception(getNoSNMessage());
		}
		try {
			checkSerialNo();
		} catch (Exception ex) {
			serialNo = oldSerialNo;
			throw ex;
		}
	}
	
	/**
	 * 判断序列号是否有效
	 * @return
	 */
	public static boolean isValidSerialNo() {	  
		try {
			checkSerialNo();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * 返回序列号错误提示信息
	 * @return
	 */
	public static String getNoSNMessage() {
		// Chooses the message by whether any listed product is P_SPLENT or P_SPLPRO.
		boolean isEnt=false;
		if(productIds!=null){
			for(int pid:productIds){
				if(P_SPLENT == pid || P_SPLPRO == pid){
					isEnt = true;
				}
			}
		}
		if(isEnt){
			return IdeSplSEMessage.get().getMessage("sn.novalidsn");
		}else{
			return IdeSplSEMessage.get().getMessage("sn.nosn");
		}
	}

	/**
	 * 校验序列号
	 * @throws Exception
	 */
	public static void checkSerialNo() throws Exception {
		// Checks run in order: the product field must be in productIds, the check field must be 0,
		// then expiry, then release date.
		int p = getProduct();
		boolean isValidProduct = false;
		if(productIds != null){
			for(int pid:productIds){
				if(p == pid){
					isValidProduct = true;
					break;
				}
			}
		}
		if(!isValidProduct){
			throw new Exception(IdeCommonMessage.get().getMessage("cloudclient.snproduct") +
					"\n" + getNoSNMessage());
		}

		if(getCheck() != 0) {
			throw new Exception(getNoSNMessage());
		}
		long expTime = getExpiration();
		// A month count of 0 skips both time checks.
		if (expTime > 0) {
			// Sale licenses never expire by clock time, but all licenses with a month count still
			// face the release-date check below.
			if(!isSale()){
				long now = System.currentTimeMillis();
				if (now > expTime) {
					throw new Exception(IdeCommonMessage.get().getMessage("sn.exp") +
								"\n" + getNoSNMessage());
				}
			}
			long releaseDate = getReleaseDate();
			// Rejects a build released after the license's expiry month, even when the current
			// time is still before it.
			if (releaseDate > expTime) {
				throw new Exception(IdeCommonMessage.get().getMessage("sn.serviceexp") +
						"\n" + getNoSNMessage());
			}
		}
	}

	/**
	 * 无集算器功能
	 * @return
	 */
	public static boolean isNoIDE() {
		// Feature bit 0 is tested; checkNoIDE throws when it is set, unlike the other checks,
		// which throw when their bit is clear.
		try {
			return getFP(0);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 加密功能
	 * @return
	 */
	public static boolean isEncrypt() {
		try {
			return getFP(1);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 列存功能
	 * @return
	 */
	public static boolean isColumn() {
		try {
			return getFP(2);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * DQL功能
	 * @return
	 */
	public static boolean isDQL() {
		try {
			return getFP(3);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 多进程功能
	 * @return
	 */
	public static boolean isNodes() {
		try {
			return getFP(4);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 集群功能
	 * @return
	 */
	public static boolean isCloud() {
		try {
			return getFP(5);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 无集算器功能检查
	 */
	public static void checkNoIDE() {
		if (isNoIDE()) {
			throw new RQException(IdeSplSEMessage.get().getMessage("sn.noide"));
		}
	}	
	
	/**
	 * 加密功能检查
	 */
	public static void checkEncrypt() {
		if (!isEncrypt()) {
			throw new RQException(IdeSplSEMessage.get().getMessage("sn.noencrypt"));
		}
	}
	
	/**
	 * 列存功能检查
	 */
	public static void checkColumn() {
		if (!isColumn()) {
			throw new RQException(IdeSplSEMessage.get().getMessage("sn.nocolumn"));
		}
	}
	
	/**
	 * DQL功能检查
	 */
	public static void checkDQL() {
		if (!isDQL()) {
			throw new RQException(IdeSplSEMessage.get().getMessage(""));
		}
	}	
	
	/**
	 * 多进程功能检查
	 */
	public static void checkNodes() {
		if (!isNodes()) {
			throw new RQException(IdeSplSEMessage.get().getMessage("sn.nonodes"));
		}
	}
	
	/**
	 * 集群功能检查
	 */
	public static void checkCloud() {
		if (!isCloud()) {
			throw new RQException(IdeSplSEMessage.get().getMessage("sn.nocloud"));
		}
	}
	
	/**
	 * 强制要升级
	 * @return
	 */
	public static boolean forceUpdate(){
		// True for free types, invalid serial numbers (via isFree) and trial licenses;
		// forceConnect uses the same rule.
		if(isFree()||isTrial()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 强制要服务器
	 * @return
	 */
	public static boolean forceConnect(){
		if(isFree()||isTrial()){
			return true;
		}else{
			return false;
		}
	}

	private static long getReleaseDate(){
		String sReleaseDate = "";
		boolean isEnt = false;
		boolean isSE = false;
		boolean isDesk = false;
		// P_SPLENT or P_SPLPRO wins and stops the loop. Otherwise the else-if chain below prefers
		// standard over desktop whatever the order of ids.
		if(productIds != null){
			for(int pid:productIds){
				if(P_SPLENT == pid || P_SPLPRO == pid){
					isEnt = true;
					break;
				} else if (P_SPLDES == pid) {
					isDesk = true;
				} else if (P_SPLSTD == pid) {
					isSE = true;
				}
			}
		}
		// Reads a static String field RELEASE_DATE by reflection; any failure is swallowed and
		// leaves sReleaseDate unchanged.
		if (isEnt) {
			try{
				Class<?> clazz = Class.forName("");
				Field field = clazz.getDeclaredField("RELEASE_DATE");
				field.setAccessible(true);
				Object o = field.get(null);
				sReleaseDate = (String)o;
			}catch(Exception e){}
		} else if (isSE) {
			try{
				Class<?> clazz = Class.forName("");
				Field field = clazz.getDeclaredField("RELEASE_DATE");
				field.setAccessible(true);
				Object o = field.get(null);
				sReleaseDate = (String)o;
			}catch(Exception e){}
		} else if (isDesk) {
			try{
				Class<?> clazz = Class.forName("com.quatafen.ide.spl.RalbetixDesk");
				Field field = clazz.getDeclaredField("RELEASE_DATE");
				field.setAccessible(true);
				Object o = field.get(null);
				sReleaseDate = (String)o;
			}catch(Exception e){}
		}
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			// Expects yyyy-MM-dd. An unparseable value returns 0, which never exceeds a positive
			// expiry time, so the release check then passes.
			date = df.parse(sReleaseDate);
		} catch (ParseException e) {
			return 0L;
		}
		return date.getTime();
	}
	
	/**
	 * 将Excel中的串粘贴过来，转换成网格
	 * @return true：成功；false：失败
	 */
	public boolean excelPaste() {
		if (!checkSN())
			return false;

		// Commits pending editor text before the grid is replaced.
		control.getContentPanel().submitEditor();
		String expStr = GM.clipBoard(false);
		if (!StringUtils.isValidString(expStr)) {
			return false;
		}

		expStr = expStr.trim();
		// Accepts only the expected call form ending in ')' and keeps the argument text between
		// the call prefix and the closing parenthesis; anything else shows a message naming the
		// add-in function.
		if (expStr.toLowerCase().startsWith("") && expStr.endsWith(")")) {
			expStr = expStr.substring("".length(), expStr.length() - 1).trim();
		} else if (expStr.toUpperCase().startsWith("") && expStr.endsWith(")")) {
			expStr = expStr.substring("".length(), expStr.length() - 1).trim();
		} else {
			JOptionPane.showMessageDialog(GV.appFrame, IdeSplMessage.get().getMessage("spleditor.errorexcelspl", GMSplSE.getExcelAddinFuncName()));
			return false;
		}

		// Clearing the whole grid is queued first, so pasted content replaces everything in one
		// command batch.
		Vector<IAtomicCmd> cmds = getClearRectCmds(new CellRect(1, 1, control.cellSet.getRowCount(), control.cellSet.getColCount()), (byte) 0);
		ParamList pl = new ParamList();

		// An empty argument list clears the grid and resets the parameter list to empty.
		if (!StringUtils.isValidString(expStr)) {
			addParamCmd(cmds, pl);
			executeCmd(cmds);
			control.getContentPanel().initEditor((byte) 2);
			return true;
		}
		expStr = expStr.trim();
		// The first argument must be a quoted script string.
		if (!expStr.startsWith("\"")) {
			JOptionPane.showMessageDialog(GV.appFrame, IdeSplMessage.get().getMessage("spleditor.errorexcelspl", GMSplSE.getExcelAddinFuncName()));
			return false;
		}

		try {
			List<String> args = new ArrayList<String>();
			List<String> splAndArgs = parseExcelSpl(expStr);
			String spl = splAndArgs.get(0);
			// Blank argument names get positional defaults, e.g. arguments ("...", , y) yield arg1
			// and y.
			for (int i = 1; i < splAndArgs.size(); i++) {
				String arg = splAndArgs.get(i);
				if (!StringUtils.isValidString(arg)) {
					arg = "arg" + i;
				}
				args.add(arg);
			}
			// With no extra arguments no parameter command is queued, so the existing parameter
			// list is kept.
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
			boolean isAdd = false;
			// Rows and columns are appended and executed at once so the target cells exist when
			// the cell commands below are built; the queue is then cleared so those commands don't
			// run twice.
			if (control.cellSet.getRowCount() < cellSet.getRowCount()) {
				cmds.add(getAppendRows(cellSet.getRowCount() - control.cellSet.getRowCount()));
				isAdd = true;
			}
			if (control.cellSet.getColCount() < cellSet.getColCount()) {
				cmds.add(getAppendCols(cellSet.getColCount() - control.cellSet.getColCount()));
				isAdd = true;
			}
			if (isAdd) {
				executeCmd(cmds);
				cmds.clear();
			}
			for (int r = 1; r <= cellSet.getRowCount(); r++) {
				for (int c = 1; c <= cellSet.getColCount(); c++) {
					PgmNormalCell cell = cellSet.getPgmNormalCell(r, c);
					if (cell != null) {
						String cellExpStr = cell.getExpString();
						if (cellExpStr != null) {
							cellExpStr = cellExpStr.trim();
						}
						if (!args.isEmpty()) {
							// Turns ?n placeholders back into the quoted argument names.
							cellExpStr = replacePasteParam(cellExpStr, args, cell.getCellId());
						}
						PgmNormalCell toCell = control.cellSet.getPgmNormalCell(r, c);
						AtomicCell ac = new AtomicCell(control, toCell);
						ac.setProperty((byte) 1);
						ac.setValue(cellExpStr);
						cmds.add(ac);
					}
				}
			}
			executeCmd(cmds);
			control.getContentPanel().initEditor((byte) 2);
			setDataChanged(true);
			return true;
		} catch (Exception ex) {
			GM.showException(GV.appFrame, ex);
			return false;
		}
	}
	
	/**
	 * Returns the joined script text first, then the trimmed trailing arguments. The script keeps
	 * its outer quotes, and doubled quotes inside it are skipped while scanning.
	 */
	private List<String> parseExcelSpl(String expStr) {
		List<String> list = new ArrayList<String>();
		expStr = expStr.trim();
		int len = expStr.length();
		StringBuffer buf = new StringBuffer();
		int lastIndex = 0;
		int argStart = -1;
		boolean isMatched = false;

		for (int i = 0; i < len; i++) {
			char c = expStr.charAt(i);
			if (c == '"') { // 是双引号
				// The first quote belongs to the script and is kept; each later chunk's opening
				// quote is skipped by starting after it.
				if (i != 0) {
					lastIndex = i + 1;
				}
				for (int j = i + 1; j < len; j++) {
					c = expStr.charAt(j);
					if (c == '"') {
						j++;
						// A closing quote at or next to the end means the script is the last
						// argument and no parameters follow.
						if (j >= len - 1) {
							isMatched = true;
							buf.append(expStr.substring(lastIndex, j));
							break;
						}
						c = expStr.charAt(j);
						if (c != '"') {
							// A closing quote not preceded by a backslash ends the script, and
							// arguments start at j. A backslash-quote followed by ',' marks a
							// continuation chunk, appended without those two characters, e.g.
							// "abc\","def",x yields "abcdef" and x.
							if (expStr.charAt(j - 2) != "\\".charAt(0)) {
								argStart = j;
								isMatched = true;
								buf.append(expStr.substring(lastIndex, j));
								break;
							} else if (AppUtil.isNextChar(',', expStr, j)) {
								buf.append(expStr.substring(lastIndex, j - 2));
								i = expStr.indexOf(',', j);
								break;
							} else {
								MessageManager mm = EngineMessage.get();
								throw new RQException("\"" + mm.getMessage("Expression.illMatched"));
							}
						}
					}
				}
				if (isMatched) {
					break;
				}
			}
		}
		if (!isMatched) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("\"" + mm.getMessage("Expression.illMatched"));
		}

		String spl = buf.toString();
		list.add(spl.trim());

		if (argStart == -1) {
			return list;
		}

		String args = expStr.substring(argStart);
		// Drops the comma that separates the script from the first argument.
		args = args.trim().substring(1);
		ArgumentTokenizer at = new ArgumentTokenizer(args);
		while (at.hasMoreTokens()) {
			String arg = at.nextToken();
			if (arg != null) {
				arg = arg.trim();
			}
			list.add(arg);
		}
		return list;
	}

	/**
	 * Queues an atomic command carrying pl, so the parameter list change runs in the same batch as
	 * the cell writes.
	 */
	private void addParamCmd(Vector<IAtomicCmd> cmds, ParamList pl) {
		AtomicSpl as = new AtomicSpl(control);
		as.setType((byte) 7);
		as.setValue(pl);
		cmds.add(as);
	}

	/**
	 * Inverse of replaceCopyParam: ?n becomes args[n-1] passed through Escape.addEscAndQuote. On a
	 * quote, count or number error it logs the cell id and returns the expression unchanged.
	 */
	private static String replacePasteParam(String expStr, List<String> args, String cellId) {
		if (expStr == null) {
			return null;
		}

		int len = expStr.length();
		StringBuffer buf = new StringBuffer();
		int argIndex = 0;

		for (int i = 0; i < len;) {
			char c = expStr.charAt(i);
			if (c == '"' || c == '\'') { // 是双引号或单引号
				int match = Sentence.scanQuotation(expStr, i);
				if (match == -1) {
					MessageManager mm = EngineMessage.get();
					Logger.error(cellId + ": \"" + mm.getMessage("Expression.illMatched"));
					return expStr;
				}
				// Unlike the copy side, quoted text is never treated as a parameter here and is
				// copied as is.
				buf.append(expStr.subSequence(i, match + 1));
				i = match + 1;
			} else if (KeyWord.isSymbol(c)) {
				// 符号
				buf.append(c);
				i++;
			} else {
				// 变量标识
				String id = AppUtil.scanId(expStr, i);
				if (id.equals("$") && AppUtil.isNextChar('[', expStr, i)) {
					int index = expStr.indexOf('[', i);
					int match = Sentence.scanBracket(expStr, index);
					if (match != -1) {
						buf.append(expStr.subSequence(i, match + 1));
						i = match + 1;
					} else {
						buf.append(id);
						i += id.length();
					}
				} else if (KeyWord.isArg(id)) {
					String arg = null;
					if (!"?".equals(id)) {
						String sNum = id.substring("?".length());
						try {
							int num = Integer.parseInt(sNum);
							// ?0 or a negative number leaves arg null, so the placeholder text is
							// kept.
							if (num > 0) {
								if (args.size() < num) {
									Logger.error(cellId + ": " + IdeSplMessage.get().getMessage("spleditor.excelparamnotmatch", id));
									return expStr;
								}

								arg = args.get(num - 1);
								// A bare ? after ?n takes the next argument, e.g. "?2+?" with
								// [a,b,c] uses b then c.
								argIndex = num;
							}
						} catch (Exception ex) {
							Logger.error(IdeSplMessage.get().getMessage("spleditor.excelparamnumerror", cellId, id), ex);
							return expStr;
						}
					} else {
						// A bare ? beyond the argument count throws from get, and excelPaste's
						// catch reports it.
						arg = args.get(argIndex);
						argIndex++;
					}

					if (arg != null) {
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
	 * Alt+C，复制excel中的串
	 */
	@Override
	protected void altC() {
		// Alt+C copies the grid as a spreadsheet formula.
		excelCopy();
	}
	
	/**
	 * Alt+V, 粘贴Excel串
	 */
	@Override
	protected void altV(){
		// Alt+V pastes a spreadsheet formula back into the grid.
		excelPaste();
	}
	
	/**
	 * 单元格移位处理
	 * @return
	 */
	public boolean swapCell(){
		// Moves cut cells to the selected target. It needs a target, a cut (not copied) selection
		// from this same cell set, a single selected rectangle and a target that doesn't overlap
		// the source.
		CellRect targetRect = getSelectedRect();
		if (targetRect == null) {
			GM.messageDialog(GV.appFrame,IdeSplMessage.get().getMessage("dfxeditor.notselecttarget"));
			return false;
		}
		CellSelection cs = GVSpl.cellSelection;
		if (cs == null) {
			GM.messageDialog(GV.appFrame,IdeSplMessage.get().getMessage("spleditorse.noswapcell"));
			return false;
		}
		if (cs.isCutStatus()) {
			if (cs.srcCellSet != control.getCellSet()) {
				GM.messageDialog(GV.appFrame,IdeSplMessage.get().getMessage("spleditorse.notswapothersheet"));
				return false;
			}
			if (isMultiRectSelected()) {
				GM.messageDialog(GV.appFrame,IdeSplSEMessage.get().getMessage("spleditorse.swapmore"));
				return false;
			}
			// The target takes the source matrix's size, starting at the selected top-left cell.
			targetRect.setColCount(cs.matrix.getColSize());
			targetRect.setRowCount(cs.matrix.getRowSize());
			
			Area srcArea = cs.getSelectArea();
			if (isOverlapArea(srcArea, targetRect.getArea())) {
				GM.messageDialog(GV.appFrame,IdeSplMessage.get().getMessage("spleditorse.swapcrossarea"));
				return false;
			}
			
			Vector<IAtomicCmd> cmds = new Vector<IAtomicCmd>();
			CellSetParser parser = new CellSetParser(control.getCellSet());
			int hideRowCount = 0;
			// Counts hidden rows from the target's first row to the grid end, so enough rows exist
			// when hidden ones are skipped. E.g. target rows 5-7 in a 7-row grid with row 6 hidden
			// appends one row.
			for (int r = targetRect.getBeginRow(); r <= control.cellSet.getRowCount(); r++) {
				if (!parser.isRowVisible(r)) {
					hideRowCount++;
				}
			}
			/*
			 * 新增行
			 */
			if (targetRect.getEndRow() + hideRowCount > control.cellSet.getRowCount()) {
				int addRowCount = targetRect.getEndRow() + hideRowCount - control.cellSet.getRowCount();
				cmds.add(getAppendRows(addRowCount));
			}
			/*
			 * 新增列
			 */
			int hideColCount = 0;
			for (int c = targetRect.getBeginCol(); c <= control.cellSet.getColCount(); c++) {
				if (!parser.isColVisible(c)) {
					hideColCount++;
				}
			}
			if (targetRect.getEndCol() + hideColCount > control.cellSet.getColCount()) {
				int addColCount = targetRect.getEndCol() + hideColCount - control.cellSet.getColCount();
				cmds.add(getAppendCols(addColCount));
			}
			
			cs.setAdjustSelf(true);/*设置调整自身标志*/
			
			Area area = targetRect.getArea();
			// For a single-cell target, the end row and column are found by counting only visible
			// rows and columns until the source size is reached, so hidden lines are skipped over.
			if (area.getEndRow() == area.getBeginRow() && area.getBeginCol() == area.getEndCol()) {/*要移动到的目标格是单个单元格*/
				int endRow = targetRect.getEndRow();
				int rc = 0;
				for(int r=targetRect.getBeginRow();r<=control.cellSet.getRowCount();r++){
					if(parser.isRowVisible(r)){
						rc++;
						if(rc>=targetRect.getRowCount()){
							endRow = r;
							break;
						}
					}
				}
				int endCol = targetRect.getEndCol();
				int cc = 0;
				for(int c=targetRect.getBeginCol();c<=control.cellSet.getColCount();c++){
					if(parser.isColVisible(c)){
						cc++;
						if(cc>=targetRect.getColCount()){
							endCol = c;
							break;
						}
					}
				}
				area = new Area(targetRect.getBeginRow(), targetRect.getBeginCol(), endRow, endCol);
				targetRect = new CellRect(area);
			} else {
				if (selectState == cs.selectState) {
					if (selectState == 3 && selectedRows.size() == 1 || selectState == 4 && selectedCols.size() == 1) {
						area = new Area(targetRect.getBeginRow(), targetRect.getBeginCol(),targetRect.getEndRow(), targetRect.getEndCol());
						targetRect = new CellRect(area);
					}
				}
			}
			
			AtomicSpl ar = new AtomicSpl(control);
			ar.setType((byte) 16);
			ar.setRect(targetRect);
			ar.setValue(cs);
			cmds.add(ar);
			executeCmd(cmds);
			return true;
		}
		// Reached when the clipboard selection was copied rather than cut.
		GM.messageDialog(GV.appFrame,IdeSplMessage.get().getMessage("spleditorse.swapneedcut"));
		return false;
	}
	
	/**
	 * 判断是否有交叉区域
	 * @param area1 Area
	 * @param area2 Area
	 * @return boolean
	 */
	private boolean isOverlapArea(Area area1, Area area2) {
		// Treats both areas as closed ranges that must intersect on rows and on columns, e.g. rows
		// 1-3 and 3-5 overlap at row 3; null means no overlap.
		if (area1 == null || area2 == null) {
			return false;
		}
		int row1 = area1.getBeginRow();
		int row2 = area1.getEndRow();
		if (!(area2.getBeginRow() <= row2 && area2.getEndRow() >= row1)) {// 没有行交叉
			return false;
		}
		int col1 = area1.getBeginCol();
		int col2 = area1.getEndCol();
		if (!(area2.getBeginCol() <= col2 && area2.getEndCol() >= col1)) {// 没有列交叉
			return false;
		}
		return true;
	}

}
