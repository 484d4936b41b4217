/*
 * Adds Excel copy/paste, cell swapping and static serial-number handling to the SPL grid editor.
 * excelCopy joins the non-empty cells into tab/newline text, turns referenced parameters into ?n
 * placeholders, quotes the text and splits it into string arguments of an add-in formula on the
 * clipboard. excelPaste reverses this: parseExcelSpl recovers the text and arguments, ExcelApi
 * builds a cell set, and replacePasteParam puts the argument values back, all applied as one
 * command batch. The static part decodes a 13-character serial into the packed long serialNo,
 * whose bit fields the getters read. checkSerialNo checks those fields against productIds, which
 * setSerialNo(int[], String) must set first.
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
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.swing.JOptionPane;

/**
 * SPL编辑器，支持SE版控制
 * 
 */
public class SplEditorSE extends SplEditor {
	/**
	 * 单列分隔符
	 */
	private static final String COL_SEP = "\t";
	/**
	 * 单行分隔符
	 */
	private static final String ROW_SEP = "\n";
	/**
	 * 拷贝到Excel时，SPL拆分成多个参数的单段长度
	 */
	private static final int EXCEL_EXP_LENGTH = 240;

	/**
	 * 构造函数
	 * 
	 * @param sheet
	 *            编辑器的Sheet
	 */
	public SplEditorSE(SheetSplSE sheet) {
		super(sheet);
	}

	/**
	 * 新建EditControl
	 */
	protected EditControl newEditControl(int rows, int cols) {
		// Creates the SE edit control over the same sheet and grid size, and attaches the sheet to
		// it before handing it to the base editor.
		EditControlSE control = new EditControlSE((SheetSplSE) sheet, rows,
				cols);
		control.setSheet(sheet);
		return control;
	}

	/**
	 * 检查序列号
	 * 
	 * @return 序列号正常返回true，否则返回false
	 */
	protected boolean checkSN() {
		// Delegates to GMSplSE.checkSerialNo. excelCopy and excelPaste return false without
		// touching the grid or clipboard when this reports false.
		return GMSplSE.checkSerialNo();
	}

	/**
	 * 转换为Excel的公式并拷贝到剪贴板
	 * 
	 * @return 成功返回true，否则返回false
	 */
	public boolean excelCopy() {
		if (!checkSN())
			return false;
		try {
			// Commits any cell edit still in progress so the copied text includes it.
			control.getContentPanel().submitEditor();
			PgmCellSet cellSet = control.cellSet;
			// Copying always starts at A1. Only the end row and column are trimmed below.
			int startRow = 1;
			int startCol = 1;
			int endRow = cellSet.getRowCount();
			int endCol = cellSet.getColCount();
			// 计算有效的结束行与列
			for (int r = cellSet.getRowCount(); r >= 1; r--) {
				if (!isUselessRow(r)) {
					endRow = r;
					break;
				}
			}
			// Same trailing trim for columns. Empty columns to the left of real content are kept,
			// so column positions survive the copy.
			for (int c = cellSet.getColCount(); c >= 1; c--) {
				if (!isUselessCol(c)) {
					endCol = c;
					break;
				}
			}

			// params holds the declared parameter names. usedParams collects referenced names in
			// first-use order, and a name's position there gives its ?n number.
			List<String> params = new ArrayList<String>();
			List<String> usedParams = new ArrayList<String>();
			ParamList pl = cellSet.getParamList();
			if (pl != null) {
				for (int i = 0; i < pl.count(); i++) {
					params.add(pl.get(i).getName());
				}
			}

			StringBuffer buf = new StringBuffer();
			// 用多个单元格表达式组合成一个单元格公式
			for (int r = startRow; r <= endRow; r++) {
				if (r > startRow) {
					buf.append(ROW_SEP);
				}
				for (int c = startCol; c <= endCol; c++) {
					if (c > startCol) {
						buf.append(COL_SEP);
					}
					PgmNormalCell cell = cellSet.getPgmNormalCell(r, c);
					if (isUselessCell(cell)) {
						// 空的单元格在Excel里是空白的
					} else {
						String cellExpStr = cell.getExpString();
						if (StringUtils.isValidString(cellExpStr)) {
							// Constant cells are copied verbatim. Only expression cells go through
							// parameter replacement.
							if (!cell.isConstCell()) {
								cellExpStr = replaceCopyParam(cellExpStr,
										params, usedParams);
							}
							buf.append(cellExpStr);
						}
					}
				}
			}
			String spl = buf.toString();

			// 给引号加转义字符，并加上首尾引号
			spl = addEscAndQuote(spl, '"');

			// 每240个字符就新起一个参数
			String[] spls = splitExcelSpl(spl);
			buf = new StringBuffer();
			String funcName = GMSplSE.getExcelAddinFuncName();
			// The first piece already begins with the opening quote that addEscAndQuote added, so
			// only "=name(" is written here.
			buf.append("=" + funcName + "(");
			for (int i = 0; i < spls.length; i++) {
				if (i > 0) {
					// 如果spl里拆分了多段，则生成新的参数
					buf.append(",\"");
				}
				buf.append(spls[i]);
				// Every piece except the last is closed with a backslash and a quote, the marker
				// parseExcelSpl treats as continuation. With two pieces the result looks like
				// =F("abc\","def").
				if (i < spls.length - 1) {
					buf.append("\\");
					buf.append("\"");
				}
			}

			// 如果有用到参数，要替换成?n，并在下面加参数
			if (!usedParams.isEmpty()) {
				// Each used parameter becomes a further formula argument in ?n order, with quotes
				// and escapes removed, so ?1 pairs with the first extra argument.
				for (String pname : usedParams) {
					buf.append(",");
					pname = Escape.removeEscAndQuote(pname);
					buf.append(pname);
				}
			}
			buf.append(")");
			// The finished formula replaces the clipboard text. Any exception on the way is shown
			// in a dialog and reported as false.
			GM.clipBoard(buf.toString());
			return true;
		} catch (Exception ex) {
			GM.showException(GV.appFrame, ex);
			return false;
		}
	}

	/**
	 * 给表达式上的引号加转义字符，并在首尾加上引号
	 * 
	 * @param str
	 *            待转义的表达
	 * @param escapeChar
	 *            转义字符
	 * @return 转义后的字符串
	 */
	private String addEscAndQuote(String str, char escapeChar) {
		// A null input passes through unchanged.
		if (str == null) {
			return null;
		}

		int len = str.length();
		// In the worst case every character is a quote and doubles, plus two outer quotes, so
		// 2*len+2 always fits. Example: a"b (length 3) becomes "a""b" (6 characters, buffer 8).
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
	 * 计算指定的行是否是转换为Excel公式时应该过滤的行
	 * 
	 * @param r
	 *            行号
	 * @return 满足条件返回true，否则返回false
	 */
	private boolean isUselessRow(int r) {
		// A row counts as useless only when every column of the cell set is useless. The first
		// real cell ends the scan.
		for (int c = 1; c <= control.cellSet.getColCount(); c++) {
			if (!isUselessCell(control.cellSet.getPgmNormalCell(r, c))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 计算指定的列是否是转换为Excel公式时应该过滤的列
	 * 
	 * @param c
	 *            列号
	 * @return 满足条件返回true，否则返回false
	 */
	private boolean isUselessCol(int c) {
		for (int r = 1; r <= control.cellSet.getRowCount(); r++) {
			if (!isUselessCell(control.cellSet.getPgmNormalCell(r, c))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 计算指定的单元格是否是转换为Excel公式时应该过滤的单元格
	 * 
	 * @param cell
	 * @return
	 */
	private boolean isUselessCell(PgmNormalCell cell) {
		// A missing cell counts as empty.
		if (cell == null) {
			return true;
		}
		// Blank cells, note cells and cells inside note blocks are all left out of the Excel text.
		if (cell.isBlankCell() || cell.isNoteCell() || cell.isNoteBlock()) {
			return true;
		}
		return false;
	}

	/**
	 * 获取替换了参数的表达
	 * 
	 * @param expStr
	 *            计算式
	 * @return String 替换后的计算式
	 */
	private String replaceCopyParam(String expStr, List<String> params,
			List<String> usedParams) {
		// Walks the expression token by token: quoted strings, single symbol characters, then
		// identifiers. The output is rebuilt piece by piece, so only matching names change.
		if (expStr == null) {
			return null;
		}
		int len = expStr.length();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < len;) {
			char c = expStr.charAt(i);
			if (c == '"' || c == '\'') {
				// 字符串直接加入
				int match = Sentence.scanQuotation(expStr, i);
				if (match == -1) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("\""
							+ mm.getMessage("Expression.illMatched"));
				}

				String arg = null;
				// Single-quoted text is tested as a name three ways: the raw quoted form, the
				// unquoted form, then any Excel name according to GMSplSE.isExcelName. The form
				// that matched is what goes into usedParams.
				if (c == '\'') {
					// 单引号的字符串按标识符处理
					String name = expStr.substring(i, match + 1);
					boolean isParam = params.contains(name);
					if (!isParam) {
						if (name != null) {
							// 去掉引号和转义字符
							name = Escape.removeEscAndQuote(name);
						}
						isParam = params.contains(name);
						if (!isParam && GMSplSE.isExcelName(name)) {
							isParam = true;
						}
					}
					if (isParam) {
						// A name seen before reuses its index, so repeated references share one
						// placeholder. The first new name becomes ?1, the next ?2.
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
					// Double-quoted strings, and single-quoted text that is not a parameter, are
					// copied unchanged, quotes included.
					buf.append(expStr.substring(i, match + 1));
				}
				i = match + 1;
			} else if (KeyWord.isSymbol(c)) {
				buf.append(c);
				i++;
			} else {
				String id = AppUtil.scanId(expStr, i);

				// A $[...] field list is copied whole up to its matching bracket, so names inside
				// it are never replaced.
				if (id.equals("$")) { // $
					/* 检查是否是指定字段 */
					if (AppUtil.isNextChar('[', expStr, i)) {
						// 找字段列表右侧的方括号
						int index = expStr.indexOf('[', i);
						int match = Sentence.scanBracket(expStr, index);
						if (match != -1) {
							buf.append(expStr.substring(i, match + 1));
							i = match + 1;
							continue;
						}
					}
				}

				String arg = null;
				/* 检查是否参数 */
				// 如果有参数的名字，且不在格子的名字区，则要加进去
				if (params.contains(id)) {
					// 前面有.点号的话，说明是其他单元格的属性，不做处理
					if (i == 0 || '.' != expStr.charAt(i - 1)) {
						// 如果id是格子名，且在网格范围内，则不需要进行参数传递
						boolean needTrans = true;
						// A parameter named like a cell reference that falls inside the grid, for
						// example A1 in a 10x10 grid, is left as a cell reference. If parsing
						// fails, needTrans stays true and the name is replaced.
						if (GMSplSE.isExcelCellName(id)) {
							try {
								CellLocation cl = CellLocation.parse(id);
								if (control.cellSet.getRowCount() >= cl.getRow()
										&& control.cellSet.getColCount() >= cl
												.getCol()) {
									needTrans = false;
								}
							} catch (Exception ex) {

							}
						}
						// Example: with params [a, b], the text a+b*a becomes ?1+?2*?1 and
						// usedParams ends as [a, b].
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
				// Advances by the identifier's length; the untouched id was appended above when no
				// placeholder applied.
				i += id.length();
			}
		}
		return buf.toString();
	}

	/**
	 * 拷贝SPL到Excel的时候，按长度拆分成多段
	 * 
	 * @param spl
	 * @return
	 */
	private static String[] splitExcelSpl(String spl) {
		List<String> spls = new ArrayList<String>();
		// 每240个字符就新起一段
		while (spl.length() > EXCEL_EXP_LENGTH) {
			int endIndex = EXCEL_EXP_LENGTH;
			// When the cut would fall between two quotes, it moves back to just before the last
			// non-quote character, so the whole run of quotes moves into the next piece and no
			// doubled quote is split.
			if (spl.charAt(endIndex) == '"' && spl.charAt(endIndex - 1) == '"') {
				// 避免拆开连续的引号，向前回退到第一个非引号字符处拆分
				for (int i = endIndex - 1; i >= 0; i--) {
					if (spl.charAt(i) != '"') {
						endIndex = i;
						break;
					}
				}
			}
			// When backing off would leave 0 or 1 characters, the plain 240 cut is used, so each
			// pass still shortens the string.
			if (endIndex <= 1) {
				endIndex = EXCEL_EXP_LENGTH;
			}
			spls.add(spl.substring(0, endIndex));
			spl = spl.substring(endIndex);
		}
		// The remainder is always added, so the result has at least one piece even for short
		// input.
		spls.add(spl);
		return spls.toArray(new String[spls.size()]);
	}

	/**
	 * SE序列号
	 */
	private static long serialNo = 0x40;

	/**
	 * 设置序列号
	 * 
	 * @param s 密文序列号
	 * @exception 密文错误
	 */
	public static void setSerialNo(String s) throws Exception {
		// dec turns the 13-character text into the packed long. Bad length, a bad character or a
		// cipher failure throws before serialNo is touched.
		long n = dec(s);
		// 校验码
		long check = (n >>> 16) & 0xffff;
		// Stored here without validation. The two-argument overload validates and restores the old
		// value on failure.
		serialNo = n;
	}

	/**
	 * 产品线：结构化数据计算
	 */
	public static final int P_MODEL = 0;

	/**
	 * 产品线：非结构化数据处理
	 */
	public static final int P_RPT = 1;

	/**
	 * 产品线：集群计算
	 */
	public static final int P_CALC = 3;

	/**
	 * 产品线：SPL桌面版
	 */
	public static final int P_SPLDES = 4;

	/**
	 * 产品线：SPL标准版
	 */
	public static final int P_SPLSTD = 5;

	/**
	 * 产品线：SPL企业版
	 */
	public static final int P_SPLENT = 6;

	/**
	 * 产品线：NSQL
	 */
	public static final int P_NSQL = 8;

	/**
	 * 类型：试用版
	 */
	public static final int T_TRAIL = 2;

	/**
	 * 类型：订阅版
	 */
	public static final int T_SUBS = 1;

	/**
	 * 类型：正式版
	 */
	public static final int T_SALE = 3;
	
	/**
	 * 类型：免费版
	 */
	public static final int T_FREE = 0;

	/**
	 * 返回序列号的校验结果类型
	 * @return int 0：免费版 2：试用版 1：订阅版 3：正式版
	 */
	public static int getType() {
		// The lowest two bits, 0 to 3, compared with T_FREE, T_SUBS, T_TRAIL and T_SALE.
		return (int) (serialNo & 0x00000003);
	}

	/**
	 * 返回产品线ID
	 * 
	 * @return int, 0结构化数据计算，1非结构化数据处理，3集群计算。
	 */
	public static int getProduct() {
		// Bits 2 to 5, range 0 to 15, matched against productIds in checkSerialNo.
		int p = (int) ((serialNo >>> 2) & 0x0000000f);
		return p;
	}

	/**
	 * 返回商用结束时间，换算成月份数，如返回12，表示一年
	 * 
	 * @return int >0 超时的月份数 其他非正数 无限制
	 */
	public static int getTimeout() {
		// Bits 6 to 15, 0 to 1023 months counted from the base date used in getExpiration.
		return (int) ((serialNo >>> 6) & 0x000003ff);
	}
	
	/**
	 * 返回商用截止时间
	 * 
	 * @return long
	 */
	public static long getExpiration() {
		// Zero means no expiry, which also switches off both date checks in checkSerialNo.
		// Otherwise the month count is added to a fixed base date in local time, so 12 gives one
		// year after the base.
		int n = getTimeout();
		if (n <= 0)
			return 0;
		else {
			GregorianCalendar gc = new GregorianCalendar();
			gc.set(2020, 0, 1, 0, 0, 0);
			gc.add(Calendar.MONTH, n);
			return gc.getTimeInMillis();
		}
	}

	/**
	 * 返回ip第3段值，0表示不检测
	 * 
	 * @return byte
	 */
	public static byte getIP3() {
		// Bits 16 to 23. The cast to byte makes values above 127 negative, so checkIP masks with
		// 0xff again.
		return (byte) ((serialNo >> 16) & 0x0000000ff);
	}

	/**
	 * 返回ip第4段值，0表示不检测
	 * 
	 * @return byte
	 */
	public static byte getIP4() {
		// Bits 24 to 31, the fourth address octet to match.
		return (byte) ((serialNo >> 24) & 0x0000000ff);
	}

	/**
	 * 获取功能点标识，按bit表示，从低到高。0：禁用IDE，1：加密，2：列存，3：DQL，4：集群，5：云
	 */
	public static int getFPs() {
		// Bits 32 to 39 as one feature byte, the same bits getFP tests one at a time.
		return (int) ((serialNo >>> 32) & 0x00000000ff);
	}

	/**
	 * 获取功能点标识
	 * 
	 * @param p int， 0：禁用IDE，1：加密，2：列存，3：DQL，4：集群，5：云
	 * @return boolean
	 */
	public static boolean getFP(int p) {
		// Because + binds tighter than >>>, this shifts by 32+p and tests bit 32+p. For example,
		// p=1 (encryption) tests bit 33.
		if (((serialNo >>> 32 + p) & 0x00000001) == 1L) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 返回授权信息标签
	 * @return int
	 */
	public static int getSign() {
		// The top 24 bits, 40 to 63. Zero means the serial is not tied to a user-info file.
		return (int) ((serialNo >>> 40) & 0x00ffffff);
	}

	/**
	 * Converts the 13-character text to a long, writes it as 8 big-endian bytes, and decrypts that
	 * single block with DES in CBC mode without padding, so the input must be exactly one 8-byte
	 * block. The output bytes are read back as a long.
	 */
	private static long dec(String s) throws Exception {
		byte[] pwd = "".getBytes("utf-8");

		DESKeySpec dks = new DESKeySpec(pwd);
		SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
		// 生成密钥
		Key key = skf.generateSecret(dks);

		// 创建加密向量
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
	 * Big-endian: byte 0 holds the most significant 8 bits.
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

	/**
	 * Inverse of toBytes. Bytes 1 to 7 are masked with 0xFF to stop sign extension; byte 0 is not
	 * masked because its sign bit belongs in the top position anyway.
	 */
	private static long toLong(byte[] buf) {
		return (((long) buf[0] << 56) + ((long) (buf[1] & 0xFF) << 48)
				+ ((long) (buf[2] & 0xFF) << 40)
				+ ((long) (buf[3] & 0xFF) << 32)
				+ ((long) (buf[4] & 0xFF) << 24) + ((buf[5] & 0xFF) << 16)
				+ ((buf[6] & 0xFF) << 8) + ((buf[7] & 0xFF) << 0));
	}

	/**
	 * Writes 13 symbols of 5 bits each from a 32-character alphabet, most significant first. The
	 * leading symbol covers only bits 60 to 63, because 13*5 = 65.
	 */
	private static String toStr(long ll) {
		String map = "ABCDEFGHIJKLMNOPQRSTUVWXYZ123456";
		StringBuilder sb = new StringBuilder(13);
		for (int i = 12; i >= 0; i--) {
			long x = ll >>> (5 * i);
			x &= 0x1f;
			sb.append(map.charAt((int) x));
		}
		return sb.toString();
	}

	/**
	 * Inverse of toStr: each character's index in the alphabet adds 5 bits, most significant
	 * first. Exactly 13 characters are required. Example: twelve A's followed by B decode to 1.
	 */
	private static long toLong(String s) {
		String map = "ABCDEFGHIJKLMNOPQRSTUVWXYZ123456";
		long ll = 0;
		if (s.length() != 13) {
			throw new RuntimeException("invalid serial number length");
		}
		for (int i = 0; i < 13; i++) {
			char ch = s.charAt(i);
			long pos = (long) map.indexOf(ch);
			if (pos < 0) {
				throw new RuntimeException("invalid char");
			}
			pos <<= (12 - i) * 5;
			ll += pos;
		}
		return ll;
	}

	/**
	 * 读取授权信息文件并计算授权信息标签
	 * @return int
	 * @throws Exception
	 */
	public static int getSignFromFile(String userinfoFile) throws Exception {
		// Reads the whole file, drops a UTF-8 byte-order mark when one is present, decodes it as
		// UTF-8 and hashes the text with getSign(String).
		Path f = FileSystems.getDefault().getPath(userinfoFile);
		byte[] data = Files.readAllBytes(f);
		int offset = 0;

		/* 如果有BOM，开头的3个字节是不参与的 */
		if (data.length >= 3 && data[0] == (byte) 0xEF
				&& data[1] == (byte) 0xBB && data[2] == (byte) 0xBF) {
			offset = 3;
		}

		String s = new String(data, offset, data.length - offset, "utf-8");
		return getSign(s);
	}

	/**
	 * 读取config/userinfo.txt文件的内容
	 * @return String
	 * @throws Exception
	 */
	public static String getUserInfoContent() throws Exception {
		// Same read as getSignFromFile, but on config/userinfo.txt under the application path, and
		// it returns the trimmed text instead of a sign.
		String userFilePath = GM.getAbsolutePath("config/userinfo.txt");
		Path f = FileSystems.getDefault().getPath(userFilePath);
		byte[] data = Files.readAllBytes(f);
		int offset = 0;

		/* 如果有BOM，开头的3个字节是不参与的 */
		if (data.length >= 3 && data[0] == (byte) 0xEF
				&& data[1] == (byte) 0xBB && data[2] == (byte) 0xBF) {
			offset = 3;
		}

		String s = new String(data, offset, data.length - offset, "utf-8");
		return s.trim();
	}

	/**
	 * 根据用户信息获取签名
	 * @param userinfo
	 * @return
	 * @throws Exception
	 */
	public static int getSign(String userinfo) throws Exception {
		// CR and LF are removed before hashing, so the same text gives the same sign whatever its
		// line endings or wrapping.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < userinfo.length(); i++) {
			char c = userinfo.charAt(i);
			if (c == '\r' || c == '\n') {// 跳过换行
				continue;
			}
			sb.append(c);
		}

		// Only a non-zero result is returned, since a zero sign in serialNo is what isSignMatched
		// reads as unbound.
		while (true) {
			byte[] data = sb.toString().getBytes("utf-8");
			int s = getSign(data);
			if (s != 0) {
				return s;
			} else {
				sb.append("");
			}
		}
	}

	/**
	 * 根据数据计算签名，内容为utf-8编码
	 * 
	 * @param data byte[]
	 * @return int
	 * @throws Exception
	 */
	private static int getSign(byte[] data) throws Exception {
		// Folds the digest into 24 bits. Bytes 0,3,...,15 are XORed into the low byte, 1,4,...,13
		// into the middle byte and 2,5,...,14 into the high byte, so the digest must be at least
		// 16 bytes long. The final mask drops sign bits carried in from negative bytes.
		MessageDigest md = MessageDigest.getInstance("");
		byte[] d = md.digest(data);
		int sign = d[0] ^ d[3] ^ d[6] ^ d[9] ^ d[12] ^ d[15];
		sign += (d[1] ^ d[4] ^ d[7] ^ d[10] ^ d[13]) << 8;
		sign += (d[2] ^ d[5] ^ d[8] ^ d[11] ^ d[14]) << 16;
		return sign & 0x00ffffff;
	}

	/**
	 * 检查授权信息的签名是否为0
	 * @return boolean
	 */
	public static boolean isSign0() {
		if (getSign() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 检查序列号中的签名和授权文件生成的签名是否一致
	 * 
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean isSignMatched() throws Exception {
		// A zero sign in the serial means no binding, and the check passes without touching any
		// file.
		int sign1 = getSign();
		if (sign1 == 0) {
			return true;
		}

		String userFilePath = GM.getAbsolutePath("config/userinfo.txt");
		// When a sign is present, config/userinfo.txt must exist. A missing file throws with its
		// path in the message; an existing file passes only if its computed sign equals the
		// serial's.
		if (Files.exists(FileSystems.getDefault().getPath(userFilePath))) {
			int sign2 = getSignFromFile(userFilePath);
			if (sign1 == sign2) {
				return true;
			} else {
				return false;
			}
		} else {
			throw new Exception(
					IdeSplSEMessage.get().getMessage("sn.nouserinfo", userFilePath));
		}
	}

	/**
	 * 检查IP是否正确，如果IP未绑定，则不检查
	 * 
	 * @throws Exception
	 */
	public static void checkIP() throws Exception {
		// Both octets zero means no address binding.
		int ip3 = getIP3() & 0x000000ff;
		int ip4 = getIP4() & 0x000000ff;
		if (ip3 == 0 && ip4 == 0) {
			return;
		}
		// Looks at IPv4 addresses on interfaces that are up and not loopback, and returns at the
		// first address whose third and fourth octets match the serial.
		Enumeration<NetworkInterface> nifs = NetworkInterface
				.getNetworkInterfaces();
		while (nifs.hasMoreElements()) {
			NetworkInterface nif = nifs.nextElement();
			if (nif.isLoopback() || !nif.isUp())
				continue;
			Enumeration<InetAddress> addrs = nif.getInetAddresses();
			while (addrs.hasMoreElements()) {
				InetAddress addr = addrs.nextElement();
				if (!(addr instanceof Inet4Address))
					continue;
				byte[] b = addr.getAddress();
				int o3 = b[2] & 0xff;
				int o4 = b[3] & 0xff;
				if (o3 == ip3 && o4 == ip4) {
					return;
				}
			}
		}
		// Also reached when there are no interfaces or no IPv4 addresses at all.
		throw new RQException(IdeSplSEMessage.get().getMessage("sn.ipnotvalid"));
	}
	
	/**
	 * 检查签名和IP
	 * 
	 * @throws Exception
	 */
	public static void checkSignAndIP() throws Exception {
		// Any failure in isSignMatched, such as a missing user-info file, is logged at debug level
		// and reported with the same mismatch message as a real mismatch. The IP check runs only
		// after the sign passes.
		boolean matched;
		try {
			matched = isSignMatched();
		} catch (Exception e) {
			Logger.debug(e);
			throw new RQException(getSignNotMatchedMessage());
		}
		if (!matched) {
			throw new RQException(getSignNotMatchedMessage());
		}
		checkIP();
	}
	
	/**
	 * 获得不匹配时的提示信息
	 * @return
	 */
	public static String getSignNotMatchedMessage() {
		// If the product set includes P_SPLENT, the sign-mismatch message is used; otherwise it is
		// the invalid-hash message.
		if (productIds != null) {
			for (int pid:productIds) {
				if (P_SPLENT == pid) {
					// 指定授权文件标签不匹配
					return IdeSplSEMessage.get().getMessage("sn.signnotmatched");
				} 
			}
		}
		return IdeSplSEMessage.get().getMessage("sn.invalidhash");
	}
	
	/**
	 * 删除序列号
	 */
	public static void deleteSN() {
		// Resets only the packed value; productIds are left as they are.
		serialNo = 0x40;
	}
	
	/**
	 * 是否免费版
	 * @return
	 */
	public static boolean isFree() {
		// Free means the serial fails checkSerialNo or its type is T_FREE. Catching Throwable
		// makes any error count as free.
		try {
			checkSerialNo();
			if (getType() == T_FREE) {
				return true;
			}
			return false;
		} catch (Throwable e) {
			// 序列号不对就是免费版
			return true;
		}
	}
	
	/**
	 * 是否试用版
	 * @return
	 */
	public static boolean isTrial() {
		// Reads the type bits only, without validating the serial.
		if (getType() == T_TRAIL) {
			return true;
		}
		return false;
	}
	
	/**
	 * 是否订阅版
	 * @return
	 */
	public static boolean isSubs() {
		if (getType() == T_SUBS) {
			return true;
		}
		return false;
	}

	/**
	 * 是否商用
	 * @return
	 */
	public static boolean isSale() {
		if (getType() == T_SALE) {
			return true;
		}
		return false;
	}
	
	/**
	 * Set by setSerialNo(int[], String). While it is null, checkSerialNo rejects every serial
	 * because no product can match.
	 */
	public static int[] productIds = null;

	/**
	 * 设置SE的序列号
	 * @param productIds 产品ID，一个序列号可能关联多个产品ID
	 * @param serialNoStr 序列号
	 * @throws Exception
	 */
	public static void setSerialNo(int[] productIds,
			String serialNoStr) throws Exception {
		// The product ids are stored before validation and stay even if the serial is rejected, so
		// later messages reflect them.
		SplEditorSE.productIds = productIds;
		// A null or empty serial is rejected with the product-specific missing-serial message.
		if (!StringUtils.isValidString(serialNoStr)) {
			throw new Exception(getNoSNMessage());
		}
		serialNoStr = serialNoStr.trim();
		long oldSerialNo = serialNo;
		try {
			// On a decode failure serialNo is still unchanged, since dec throws before the
			// assignment, and the error is replaced by the missing-serial message.
			setSerialNo(serialNoStr);
		} catch (Exception ex) {
			throw new Exception(getNoSNMessage());
		}
		try {
			checkSerialNo();
		} catch (Exception ex) {
			// A decoded but invalid serial is rolled back to the previous value, and the original
			// validation exception is rethrown.
			serialNo = oldSerialNo;
			throw ex;
		}
	}
	
	/**
	 * 检查序列号是否合法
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
	 * 返回没序列号的提示信息
	 * @return
	 */
	public static String getNoSNMessage() {
		boolean isEnt = false;
		if (productIds != null) {
			for (int pid : productIds) {
				if (P_SPLENT == pid) {
					isEnt = true;
				} 
			}
		}
		if (isEnt) {
			return IdeSplSEMessage.get().getMessage("sn.novalidsn");
		} else {
			return IdeSplSEMessage.get().getMessage("sn.nosn");
		}
	}

	/**
	 * 验证序列号是否合法
	 * @throws Exception
	 */
	public static void checkSerialNo() throws Exception {
		// The serial's product field must be one of productIds; otherwise an exception is thrown
		// before any date check.
		int snProductId = getProduct();
		boolean isValidProduct = false;
		if (productIds != null) {
			for (int pid : productIds) {
				if (snProductId == pid) {
					// 产品线是否支持
					isValidProduct = true;
					break;
				}
			}
		}
		if (!isValidProduct) {
			throw new Exception(IdeCommonMessage.get().getMessage(
					"cloudclient.snproduct")
					+ "\n" + getNoSNMessage());
		}

		long expTime = getExpiration();
		// Date checks run only when the serial has a timeout.
		if (expTime > 0) {
			// Only serials whose type is not T_SALE fail once the current time passes expiry; sale
			// serials are exempt from this check.
			if (!isSale()) {
				// 不是商用就检查是否到期
				long now = System.currentTimeMillis();
				if (now > expTime) {
					// 版本超过到期时间
					throw new Exception(IdeCommonMessage.get().getMessage(
							"sn.exp")
							+ "\n" + getNoSNMessage());
				}
			}
			// Every serial with an expiry fails when the release date is later than expiry.
			// Example: a 12-month timeout with a release date 18 months after the base throws the
			// service-expired message. An unknown release date returns 0 and never fails.
			long releaseDate = getReleaseDate();
			if (releaseDate > expTime) {
				// 发行日期超过到期时间
				throw new Exception(IdeCommonMessage.get().getMessage(
						"sn.serviceexp")
						+ "\n" + getNoSNMessage());
			}
		}
	}
	
	/**
	 * 判断是否禁用集算器
	 * @return boolean
	 */
	public static boolean isNoIDE() {
		try {
			// Bit 0 of the feature byte. When set, checkNoIDE rejects the IDE, the opposite sense
			// from the other feature bits.
			return getFP(0);
		} catch (Exception e) {
			return false;
		}
	}	

	/**
	 * 判断是否需要加密模块
	 * @return boolean
	 */
	public static boolean isEncrypt() {
		try {
			// Bit 1. When set, the encryption module is allowed; checkEncrypt throws when it is
			// clear.
			return getFP(1);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 是否要列存
	 * @return boolean
	 */
	public static boolean isColumn() {
		try {
			// Bit 2, column storage.
			return getFP(2);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 判断是否需要DQL模块
	 * @return boolean
	 */
	public static boolean isDQL() {
		try {
			// Bit 3, the DQL module.
			return getFP(3);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 判断是否需要集群模块
	 * @return boolean
	 */
	public static boolean isNodes() {
		try {
			// Bit 4, the cluster module.
			return getFP(4);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 判断是否需要云模块
	 * @return boolean
	 */
	public static boolean isCloud() {
		try {
			// Bit 5, the cloud module.
			return getFP(5);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 检查禁用集算器
	 */
	public static void checkNoIDE() {
		if (isNoIDE()) {
			throw new RQException(IdeSplSEMessage.get().getMessage("sn.noide"));
		}
	}

	/**
	 * 检查加密模块
	 */
	public static void checkEncrypt() {
		if (!isEncrypt()) {
			throw new RQException(IdeSplSEMessage.get().getMessage("sn.noencrypt"));
		}
	}
	
	/**
	 * 检查列存
	 */
	public static void checkColumn() {
		if (!isColumn()) {
			throw new RQException(IdeSplSEMessage.get().getMessage("sn.nocolumn"));
		}
	}
	
	public static void checkDQL() {
		if (!isDQL()) {
			throw new RQException(IdeSplSEMessage.get().getMessage(""));
		}
	}

	/**
	 * 检查集群模块
	 */
	public static void checkNodes() {
		if (!isNodes()) {
			throw new RQException(IdeSplSEMessage.get().getMessage("sn.nonodes"));
		}
	}

	/**
	 * 检查云模块
	 */
	public static void checkCloud() {
		if (!isCloud()) {
			throw new RQException(IdeSplSEMessage.get().getMessage("sn.nocloud"));
		}
	}

	/**
	 * 是否强制升级
	 * @return boolean
	 */
	public static boolean forceUpdate() {
		// True for free serials, including invalid ones that isFree treats as free, and for trial
		// serials.
		if (isFree() || isTrial()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 强制链接
	 * @return
	 */
	public static boolean forceConnect() {
		// Uses the same rule as forceUpdate: free or trial.
		if (isFree() || isTrial()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 获得发行日期
	 * @return long
	 */
	private static long getReleaseDate() {
		// Picks one product family from productIds. P_SPLENT stops the loop and wins; otherwise
		// the order is standard, then desktop, then NSQL.
		String sReleaseDate = "";
		boolean isEnt = false;
		boolean isSE = false;
		boolean isDesk = false;
		boolean isNSPL = false;
		if (productIds != null) {
			for (int pid : productIds) {
				if (P_SPLENT == pid) {
					isEnt = true;
					break;
				} 
				if (P_SPLDES == pid) {
					isDesk = true;
				} else if (P_SPLSTD == pid) {
					isSE = true;
				} else if (P_NSQL == pid) {
					isNSPL = true;
				}
			}
		}

		if (isEnt) {
			try {
				// Each branch reads a static RELEASE_DATE string reflectively. Any failure leaves
				// the empty string, whose parse fails, so the method returns 0.
				Class clazz = Class.forName("");
				Field field = clazz.getDeclaredField("RELEASE_DATE");
				field.setAccessible(true);
				sReleaseDate = (String)field.get(null);
			} catch (Exception e) {
			}
		} else if (isSE) {
			try {
				Class clazz = Class.forName("");
				Field field = clazz.getDeclaredField("RELEASE_DATE");
				field.setAccessible(true);
				sReleaseDate = (String)field.get(null);
			} catch (Exception e) {
			}
		} else if (isDesk) {
			try {
				Class clazz = Class.forName("com.quatafen.ide.spl.RalbetixDesk");
				Field field = clazz.getDeclaredField("RELEASE_DATE");
				field.setAccessible(true);
				sReleaseDate = (String)field.get(null);
			} catch (Exception e) {
			}
		} else if (isNSPL) {
			try {
				Class clazz = Class.forName("com.quatafen.nlc.ide.splab.Consts");
				Field field = clazz.getDeclaredField("RELEASE_DATE");
				field.setAccessible(true);
				sReleaseDate = (String)field.get(null);
			} catch (Exception e) {
			}
		}

		// The date is parsed as yyyy-MM-dd at local midnight.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = df.parse(sReleaseDate);
		} catch (ParseException e) {
			return 0;
		}
		return date.getTime();
	}

	/**
	 * 执行Excel的粘贴
	 * @return boolean
	 */
	public boolean excelPaste() {
		if (!checkSN())
			return false;
		// Commits the cell being edited so the clear-and-replace below sees current values.
		control.getContentPanel().submitEditor();
		// 粘贴时，把SPL拆成多个单元格存储
		String expStr = GM.clipBoard(false);
		if (!StringUtils.isValidString(expStr)) {
			return false;
		}
		expStr = expStr.trim();
		// Text that does not end with ')' is rejected with a dialog naming the add-in function.
		// Otherwise the wrapper is cut off, leaving the argument list.
		if (expStr.toLowerCase().startsWith("") && expStr.endsWith(")")) {
			expStr = expStr.substring("".length(),
					expStr.length() - 1).trim();
		} else if (expStr.toUpperCase().startsWith("")
				&& expStr.endsWith(")")) {
			expStr = expStr.substring("".length(),
					expStr.length() - 1).trim();
		} else {
			JOptionPane.showMessageDialog(GV.appFrame,
					IdeSplMessage.get().getMessage("spleditor.errorexcelspl",GMSplSE.getExcelAddinFuncName()));
			return false;
		}
		// The whole grid is cleared within the same command batch, so a paste replaces all
		// existing cell content.
		Vector<IAtomicCmd> cmds = getClearRectCmds(new CellRect(1, 1, control.cellSet.getRowCount(), control.cellSet.getColCount()), (byte)0);
		
		ParamList pl = new ParamList();
		// An empty argument list clears the grid and sets an empty parameter list.
		if (!StringUtils.isValidString(expStr)) {
			addParamCmd(cmds,pl);
			executeCmd(cmds);
			control.getContentPanel().initEditor((byte) 2);
			return true;
		}
		
		expStr = expStr.trim();
		// The first argument must be a quoted string holding the SPL text.
		if (!expStr.startsWith("\"")) {
			JOptionPane.showMessageDialog(GV.appFrame,
					IdeSplMessage.get().getMessage("spleditor.errorexcelspl",GMSplSE.getExcelAddinFuncName()));
			return false;
		}
		
		try {			
			List<String> args = new ArrayList<String>();
			// Element 0 is the SPL text and the rest are argument names. A blank argument is named
			// by its position, so an empty second argument becomes arg2.
			List<String> splAndArgs = parseExcelSpl(expStr);
			String spl = splAndArgs.get(0);
			for (int i = 1; i < splAndArgs.size(); i++) {
				String arg = splAndArgs.get(i);
				if (!StringUtils.isValidString(arg)) {
					arg = "arg" + i;
				}
				args.add(arg);
			}
			
			// Parameters are replaced only when arguments exist; otherwise the existing parameter
			// list is kept.
			if (!args.isEmpty()) {
				for (String arg : args) {
					pl.add(new Param(arg, (byte) 0, null));
				}
				addParamCmd(cmds,pl);
			}
			if (!StringUtils.isValidString(spl)) {
				executeCmd(cmds);
				control.getContentPanel().initEditor((byte) 2);
				setDataChanged(true);
				return true;
			}

			PgmCellSet cellSet = ExcelApi.excelSplToCellSet(spl,true);
			boolean isAdd = false;
			// The grid grows to fit the pasted cell set. These commands run at once together with
			// the clear commands, so the target cells exist before the AtomicCell commands refer
			// to them; cmds is then emptied because it has already been executed.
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
			if (isAdd) {
				executeCmd(cmds);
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
					// Placeholders are filled in only when the formula carried arguments;
					// otherwise ?n text stays as typed.
					if (!args.isEmpty()) {
						cellExpStr = replacePasteParam(cellExpStr, args,cell.getCellId());
					}

					PgmNormalCell toCell = control.cellSet.getPgmNormalCell(r,
							c);
					AtomicCell ac = new AtomicCell(control, toCell);
					ac.setProperty((byte) 1);
					ac.setValue(cellExpStr);
					cmds.add(ac);
				}
			}
			// All cell writes go through one executeCmd call, after which the editor is refreshed
			// and the sheet is marked as changed.
			executeCmd(cmds);
			control.getContentPanel().initEditor((byte) 2);
			setDataChanged(true);
			return true;
		} catch (Exception ex) {
			GM.showException(GV.appFrame, ex);
		}				
		return false;
	}

	/**
	 * 解析Excel的SPL，提取SPL和相关参数
	 * 
	 * @param expStr
	 * @return
	 */
	private List<String> parseExcelSpl(String expStr) {
		// Walks from the first quote to find where the quoted SPL ends. A doubled quote is skipped
		// as an escape, a backslash before a quote followed by a comma continues the SPL in the
		// next argument, and a plain closing quote ends it, with the rest parsed as arguments.
		List<String> list = new ArrayList<String>();
		expStr = expStr.trim();
		int len = expStr.length();
		StringBuffer buf = new StringBuffer();
		int lastIndex = 0;
		int argStart = -1;
		boolean isMatched = false;
		for (int i = 0; i < len; i++) {
			char c = expStr.charAt(i);
			if (c == '"') {
				// 连续两个引号表示一个转义的引号
				if (i != 0) {
					// For continuation pieces the text starts after their opening quote.
					lastIndex = i + 1;
				}
				for (int j = i + 1; j < len; j++) {
					c = expStr.charAt(j);
					if (c == '"') {
						j++; // 跳过下一个字符
						// A quote at or next to the end of the text closes the SPL with no
						// arguments.
						if (j >= len - 1) {
							isMatched = true;
							buf.append(expStr.substring(lastIndex, j));
							break;
						} else {
							// 如果下一个字符还是双引号，则是转义的引号，j指向第二个双引号继续查找
							c = expStr.charAt(j);
							if (c != '"') {
								// 当前字符的前一个字符为\，表示SPL在下一个参数中继续
								if (expStr.charAt(j - 2) == "\\".charAt(0)) {
									// 后面必须有逗号（参数分隔）
									if (AppUtil.isNextChar(',', expStr, j)) {
										// 把\之前的放到spl中
										buf.append(expStr.substring(lastIndex,
												j - 2));
										// i指向逗号，外层循环会跳过它
										i = expStr.indexOf(',', j);
										break;
									} else {
										MessageManager mm = EngineMessage.get();
										throw new RQException("\""
												+ mm.getMessage("Expression.illMatched"));
									}
								} else {
									// A plain closing quote: argStart remembers where the argument
									// list begins.
									argStart = j;
									isMatched = true;
									buf.append(expStr.substring(lastIndex, j));
									break;
								}
							}
						}
					}
				}
				if (isMatched)
					break;
			}
		}

		// If no closing quote is found, an unmatched-quote exception is thrown.
		if (!isMatched) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("\"" + mm.getMessage("Expression.illMatched"));
		}
		String spl = buf.toString();
		list.add(spl.trim());
		if (argStart != -1) {
			String args = expStr.substring(argStart);
			// The leading comma is removed, and ArgumentTokenizer splits the remaining arguments.
			// Null tokens are kept, so excelPaste later names them argN.
			args = args.trim().substring(1); // 去掉逗号
			ArgumentTokenizer at = new ArgumentTokenizer(args);
			while (at.hasMoreTokens()) {
				String arg = at.nextToken(); // 返回的参数就是去除引号和转义字符的
				if (arg != null) {
					arg = arg.trim();
				}
				list.add(arg);
			}
		}
		return list;
	}

	/**
	 * 添加设置参数的命令
	 * 
	 * @param cmds
	 * @param pl
	 */
	private void addParamCmd(Vector<IAtomicCmd> cmds, ParamList pl) {
		// Wraps the parameter list in an AtomicSpl command of type 7 and appends it to the batch.
		// Nothing changes until the batch is executed.
		AtomicSpl as = new AtomicSpl(control);
		as.setType((byte) 7);
		as.setValue(pl);
		cmds.add(as);
	}

	/**
	 * 获取替换了标识符的表达
	 * 
	 * @param expStr
	 *            计算式
	 * @return String 替换后的计算式
	 */
	private static String replacePasteParam(String expStr, List<String> args,
			String cellId) {
		// Mirror of replaceCopyParam: quoted strings and $[...] lists are copied as they are, and
		// ?n tokens get the quoted argument value. On any error the cell's id is logged and the
		// original expression is returned unchanged.
		if (expStr == null) {
			return null;
		}
		int len = expStr.length();
		StringBuffer buf = new StringBuffer();
		int argIndex = 0;
		for (int i = 0; i < len;) {
			char c = expStr.charAt(i);
			if (c == '"' || c == '\'') {
				// 字符串直接加入
				int match = Sentence.scanQuotation(expStr, i);
				if (match == -1) {
					MessageManager mm = EngineMessage.get();
					Logger.error(cellId + ": \""
							+ mm.getMessage("Expression.illMatched"));
					return expStr;
				}

				buf.append(expStr.subSequence(i, match + 1));
				i = match + 1;
			} else if (KeyWord.isSymbol(c)) {
				buf.append(c);
				i++;
			} else {
				String id = AppUtil.scanId(expStr, i);

				if (id.equals("$")) { // $
					/* 检查是否是指定字段 */
					if (AppUtil.isNextChar('[', expStr, i)) {
						// 找字段列表右侧的方括号
						int index = expStr.indexOf('[', i);
						int match = Sentence.scanBracket(expStr, index);
						if (match != -1) {
							buf.append(expStr.subSequence(i, match + 1));
							i = match + 1;
							continue;
						}
					}
				}

				if (KeyWord.isArg(id)) {
					String arg = null;
					if (!"?".equals(id)) {
						// ?n 中的序号，从1开始
						String sNum = id.substring("?".length());
						try {
							int num = Integer.parseInt(sNum);
							// n of 0 or less leaves arg null, so the token is kept as written.
							if (num > 0) {
								// A ?n beyond the argument count logs a mismatch and keeps the
								// expression unchanged. For example, ?3 with two arguments does
								// this.
								if (args.size() < num) {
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
					} else {
						// A bare ? takes the argument after the last one used. With arguments [x,
						// y], ?+? becomes the quoted x plus the quoted y.
						arg = args.get(argIndex);
						argIndex++;
					}

					if (arg != null) {
						// 添加上引号和转义字符
						buf.append(Escape.addEscAndQuote(arg, false));
					} else {
						// 没有实参，保留原样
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
	 * 使用ALT+C进行复制
	 */
	protected void altC() {
		// Alt+C copies the grid as an Excel formula.
		excelCopy();
	}

	/**
	 * 使用ALT+V进行粘贴
	 */
	protected void altV() {
		// Alt+V pastes an Excel formula into the grid.
		excelPaste();
	}
	
	/**
	 * 交换单元格
	 */
	public boolean swapCell() {
		// The current selection is the target. The source must be a cut, not a copy, taken from
		// this same cell set; it must be a single rectangle and must not overlap the target.
		CellRect targetRect = getSelectedRect();
		if (targetRect == null) {
			GM.messageDialog(
					GV.appFrame,
					IdeSplMessage.get().getMessage(
							"dfxeditor.notselecttarget"));
			return false;
		}
		CellSelection cs = GVSpl.cellSelection;
		if (cs == null) {
			GM.messageDialog(
					GV.appFrame,
					IdeSplMessage.get()
							.getMessage("spleditorse.noswapcell"));
			return false;
		}
		if (cs.isCutStatus()) {
			if (cs.srcCellSet != control.getCellSet()) {
				GM.messageDialog(GV.appFrame,
						IdeSplMessage.get().getMessage(
								"spleditorse.notswapothersheet"));
				return false;
			}
			if (isMultiRectSelected()) {
				GM.messageDialog(GV.appFrame,
						IdeSplSEMessage.get().getMessage(
								"spleditorse.swapmore"));
				return false;
			}
			// The target takes the source matrix size, anchored at its own top-left cell.
			targetRect.setColCount(cs.matrix.getColSize());
			targetRect.setRowCount(cs.matrix.getRowSize());
			Area srcArea = cs.getSelectArea();
			/***
			 * 交换的时候不允许目标区域和源区域重合
			 */
			if (isOverlapArea(srcArea, targetRect.getArea())) {
				GM.messageDialog(GV.appFrame,
						IdeSplMessage.get().getMessage(
								"spleditorse.swapcrossarea"));
				return false;
			}

			Vector<IAtomicCmd> cmds = new Vector<IAtomicCmd>();
			CellSetParser parser = new CellSetParser(control.getCellSet());
			// Hidden rows from the target's start to the grid end are counted, and rows are
			// appended until the target end plus that count fits. Example: 10 rows, target rows 9
			// to 10, row 9 hidden gives one appended row.
			int hideRowCount = 0;
			for (int r = targetRect.getBeginRow(); r <= control.cellSet
					.getRowCount(); r++) {
				if (!parser.isRowVisible(r)) {
					hideRowCount++;
				}
			}
			if (targetRect.getEndRow() + hideRowCount > control.cellSet
					.getRowCount()) {
				int addRowCount = targetRect.getEndRow() + hideRowCount
						- control.cellSet.getRowCount();
				cmds.add(getAppendRows(addRowCount));
			}

			// Same extension for columns, counting hidden columns from the target's start.
			int hideColCount = 0;
			for (int c = targetRect.getBeginCol(); c <= control.cellSet
					.getColCount(); c++) {
				if (!parser.isColVisible(c)) {
					hideColCount++;
				}
			}
			if (targetRect.getEndCol() + hideColCount > control.cellSet
					.getColCount()) {
				int addColCount = targetRect.getEndCol() + hideColCount
						- control.cellSet.getColCount();
				cmds.add(getAppendCols(addColCount));
			}

			cs.setAdjustSelf(true);
			Area area = targetRect.getArea();
			// For a single-cell target, the end row and column are found by counting only visible
			// rows and columns from the start until the target's counts are reached. Example:
			// count 2 from row 5 with row 6 hidden ends at row 7.
			if (area.getEndRow() == area.getBeginRow()
					&& area.getBeginCol() == area.getEndCol()) {
				// 如果只选了一个格子，则把选中的目标格子扩大到源格子的大小
				int endRow = targetRect.getEndRow();
				int rc = 0;
				for (int r = targetRect.getBeginRow(); r <= control.cellSet
						.getRowCount(); r++) {
					if (parser.isRowVisible(r)) {
						rc++;
						if (rc >= targetRect.getRowCount()) {
							endRow = r;
							break;
						}
					}
				}
				int endCol = targetRect.getEndCol();
				int cc = 0;
				for (int c = targetRect.getBeginCol(); c <= control.cellSet
						.getColCount(); c++) {
					if (parser.isColVisible(c)) {
						cc++;
						if (cc >= targetRect.getColCount()) {
							endCol = c;
							break;
						}
					}
				}
				area = new Area(targetRect.getBeginRow(),
						targetRect.getBeginCol(), endRow, endCol);
				targetRect = new CellRect(area);
			} else if (selectState == cs.selectState
					&& ((selectState == 3 && selectedRows.size() == 1) || (selectState == 4 && selectedCols
							.size() == 1))) {
				area = new Area(targetRect.getBeginRow(),
						targetRect.getBeginCol(), targetRect.getEndRow(),
						targetRect.getEndCol());
				targetRect = new CellRect(area);
			}

			// One AtomicSpl command of type 16, carrying the target rect and the cut selection,
			// does the swap. It runs after any row or column appends in the same batch.
			AtomicSpl ar = new AtomicSpl(control);
			ar.setType((byte) 16);
			ar.setRect(targetRect);
			ar.setValue(cs);
			cmds.add(ar);
			executeCmd(cmds);
			return true;
		} else {
			GM.messageDialog(GV.appFrame,
					IdeSplMessage.get().getMessage("spleditorse.swapneedcut"));
			return false;
		}
	}

	/**
	 * 比较2个区域是否重叠
	 * 
	 * @param area1
	 *            第一个区域
	 * @param area2
	 *            第二个区域
	 * @return true-重叠，false-不重叠
	 */
	private boolean isOverlapArea(Area area1, Area area2) {
		// A null area never overlaps. Otherwise the areas overlap when both their row ranges and
		// their column ranges intersect, with inclusive bounds, so rows 1 to 3 and rows 3 to 5
		// share row 3.
		if (area1 == null || area2 == null) {
			return false;
		}
		int row1 = area1.getBeginRow();
		int row2 = area1.getEndRow();
		if (area2.getBeginRow() <= row2 && area2.getEndRow() >= row1) {
			int col1 = area1.getBeginCol();
			int col2 = area1.getEndCol();
			return area2.getBeginCol() <= col2
					&& area2.getEndCol() >= col1;
		} else {
			return false;
		}
	}

}
