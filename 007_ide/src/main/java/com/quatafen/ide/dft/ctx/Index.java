/*
 * Holds the settings of one index on a table and turns them into the expression that builds it.
 * The type picks among hash, sort and full-text. Only a hash index writes hashSize, and only a
 * full-text index adds the @w option.
 */
package com.quatafen.ide.dft.ctx;

import com.quatafen.common.Escape;
import com.quatafen.common.StringUtils;

import java.util.ArrayList;

/**
 * 组表的索引
 *
 */
public class Index {
	/**
	 * 哈希索引
	 */
	public static final int TYPE_HASH = 0;
	/**
	 * 排序索引
	 */
	public static final int TYPE_SORT = 1;
	/**
	 * 全文索引
	 */
	public static final int TYPE_FULLTEXT = 2;

	String name;
	String where;
	int hashSize = 100;
	int type = TYPE_SORT;
	ArrayList<String> keys;
	ArrayList<String> fields;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getWhere() {
		return where;
	}

	public void setHashSize(int size) {
		hashSize = size;
	}

	public int getHashSize() {
		return hashSize;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setKeys(ArrayList<String> keys) {
		this.keys = keys;
	}

	public ArrayList<String> getKeys() {
		return keys;
	}

	public void setFields(ArrayList<String> fields) {
		this.fields = fields;
	}

	public ArrayList<String> getFields() {
		return fields;
	}

	/**
	 * Joins the list with commas; a null list writes nothing, so a null keys list leaves the key
	 * section empty.
	 */
	private static void appendList(StringBuffer sb, ArrayList<String> list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(list.get(i));
		}
	}

	/**
	 * 生成建索引的表达式，如index(file("d_index1.idx"):100,amount>0;id;name)，全文索引加@w选项
	 * 
	 * @param fullName
	 *            索引文件名
	 */
	public String getSPLExp(String fullName) {
		StringBuffer sb = new StringBuffer();
		sb.append("index");
		if (type == TYPE_FULLTEXT) {
			sb.append("@w");
		}
		sb.append("(file(" + Escape.addEscAndQuote(fullName) + ")");
		if (type == TYPE_HASH) {
			sb.append(":" + hashSize);
		}
		if (StringUtils.isValidString(where)) {
			sb.append("," + where);
		}
		// The semicolon before the keys is always written, but the fields section and its
		// semicolon appear only for a non-empty list. For example, a hash index with size 100, no
		// where, keys [id] and no fields gives index(file(<quoted name>):100;id).
		sb.append(";");
		appendList(sb, keys);
		if (fields != null && !fields.isEmpty()) {
			sb.append(";");
			appendList(sb, fields);
		}
		sb.append(")");
		return sb.toString();
	}
}
