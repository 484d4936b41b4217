/*
 * A word made from a raw name, whose text and expression are that name unchanged, and which counts
 * as a cell when CellLocation can parse the name. Cloning and JSON output are not supported and
 * throw.
 */
package com.quatafen.nlr.cmd;

import com.quatafen.common.CellLocation;
import com.quatafen.nlr.config.Word;

import org.json.JSONException;

class IdentiferWord extends Word {//标识符
	
	public IdentiferWord() {
		
	}
	public IdentiferWord(String name) {
		super(name);
	}
	public String toString() {
		return name;
	}

	public Object deepClone() {
		throw new RuntimeException();
	}

	public String toJSONString() throws JSONException {
		throw new RuntimeException();
	}
	/**
	 * 是否是有效的数据
	 * @return 是
	 */
	public boolean isData() {
		return true;
	}

	public String toExpression(boolean ifAddDsName) {
		return name;
	}

	public boolean isCell() {
		if(CellLocation.parse(name)!=null) {
			return true;
		}else {
			return false;
		}
	}
}
