package com.quatafen.ide.spl.control;

import com.quatafen.cellset.datamodel.CellSet;
import com.quatafen.ide.spl.SheetSplEE;

/**
 * 按所属Sheet类型取单元格显示类型的网格解析器
 * 
 */
public class CellSetParserEE extends CellSetParser {
	/**
	 * 所属的Sheet
	 */
	private SheetSplEE sheet = null;

	/**
	 * 构造函数
	 * 
	 * @param cs
	 *            网格
	 * @param sheet
	 */
	public CellSetParserEE(CellSet cs, SheetSplEE sheet) {
		// Only a sheet of type 1 supplies its own display type; a null sheet or any other type
		// uses the base parser.
		super(cs);
		this.sheet = sheet;
	}

	/**
	 * 取指定单元情况下的单元格显示类型
	 * 
	 * @param x
	 *            指定行
	 * @param y
	 *            指定列
	 * @return byte 单元格的显示类型
	 */
	public byte getCellDispType(int x, int y) {
		if (sheet != null && sheet.getType() == SheetSplEE.TYPE_CLOUD) {
			return sheet.getCellDispType(x, y);
		}
		return super.getCellDispType(x, y);
	}
}
