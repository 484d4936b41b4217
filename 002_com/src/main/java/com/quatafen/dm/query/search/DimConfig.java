/*
 * Holds a dimension's synonym names as DimWord objects and its constant values as ConstWord
 * objects. Names come from a comma-separated string via setNames, or one at a time via addDimWord,
 * which skips names already present. getNames joins them back with ",". setDimName writes one
 * dimension name into every word, and getDimName reads it back from the first. deepClone clones
 * each word, and the JSON constructor and toJSONString use fixed keys. Both lists stay null until
 * set or filled, and the getters return the lists themselves.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.ICloneable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 维度配置
 * 
 */
public class DimConfig extends IJSONObject implements ICloneable {

	// 维度名字列表
	private List<DimWord> dimWordList;

	// 常量列表，如性别的【男】、【女】
	private List<ConstWord> constWordList;

	/**
	 * 构建维
	 */
	public DimConfig() {
	}

	/**
	 * 获得维名字列表
	 * 
	 * @return
	 */
	public List<DimWord> getDimWordList() {
		return dimWordList;
	}

	/**
	 * 设置维名字列表
	 * 
	 * @param dimWordList
	 */
	public void setDimWordList(List<DimWord> dimWordList) {
		this.dimWordList = dimWordList;
	}

	/**
	 * 获取常量字列表
	 * 
	 * @return
	 */
	public List<ConstWord> getConstWordList() {
		return constWordList;
	}

	/**
	 * 设置常量字列表
	 * 
	 * @param constWordList
	 */
	public void setConstWordList(List<ConstWord> constWordList) {
		this.constWordList = constWordList;
	}

	/**
	 * 将指定的维名加入列表
	 * 
	 * @param dw
	 */
	public void addDimWord(DimWord dw) {
		// A null word is ignored. The list is created on first use, and a word whose name is
		// already present is dropped.
		if (dw == null) {
			return;
		}
		if (dimWordList == null) {
			dimWordList = new ArrayList<DimWord>();
		}
		String n = dw.getName();
		if (!this.containsName(n)) {
			dimWordList.add(dw);
		}
	}

	/**
	 * 获取同义词组的第一个维名可能匹配的表名
	 * 
	 * @return
	 */
	public String getDimName() {
		// Only the first word is consulted. A null or empty list gives null.
		DimWord dw = getFirstDimWord();
		if (dw == null) {
			return null;
		}
		return dw.getDimName();
	}

	/**
	 * 给同义词组的每个单词都设置可能匹配的表名
	 * 
	 * @param dimName
	 */
	public void setDimName(String dimName) {
		// A null or empty list makes this a no-op.
		if (dimWordList == null || dimWordList.isEmpty()) {
			return;
		}
		for (DimWord dw : dimWordList) {
			dw.setDimName(dimName);
		}
	}

	/**
	 * 获取词组，以','分隔
	 * 
	 * @return
	 */
	public String getNames() {
		// Words "a" and "b" give "a,b". A null list gives null and an empty list gives "".
		if (dimWordList == null) {
			return null;
		}
		StringBuffer names = new StringBuffer();
		for (DimWord dw : dimWordList) {
			if (names.length() > 0) {
				names.append(",");
			}
			names.append(dw.getName());
		}
		return names.toString();
	}

	/**
	 * 设置同义词组，以,分隔
	 * 
	 * @param namesStr
	 * @param trimName
	 */
	public void setNames(String namesStr, boolean trimName) {
		// Null clears the list. String.split drops trailing empty pieces, so "a,,b," gives "a",
		// "", "b". With trimName, "a, b" gives "a" and "b".
		if (namesStr == null) {
			dimWordList = null;
			return;
		}
		dimWordList = new ArrayList<DimWord>();
		String[] names = namesStr.split(",");
		for (String name : names) {
			DimWord dw = new DimWord();
			if (trimName && name != null) {
				name = name.trim();
			}
			dw.setName(name);
			dimWordList.add(dw);
		}
	}

	/**
	 * 获取同义词组的第一个单词
	 * 
	 * @return DimWord
	 */
	public DimWord getFirstDimWord() {
		if (dimWordList == null || dimWordList.isEmpty()) {
			return null;
		}
		return dimWordList.get(0);
	}

	/**
	 * 判断同义词组是否含指定名称的单词
	 * 
	 * @param name
	 * @return
	 */
	public boolean containsName(String name) {
		if (dimWordList == null || name == null) {
			return false;
		}
		for (DimWord dw : dimWordList) {
			if (name.equals(dw.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 用于克隆该对象
	 */
	public Object deepClone() {
		// Each word is deep-cloned into a new list. A null list in this object stays null in the
		// clone.
		DimConfig dc = new DimConfig();
		if (dimWordList != null) {
			List<DimWord> cloneList = new ArrayList<DimWord>();
			for (DimWord word : dimWordList) {
				cloneList.add((DimWord) word.deepClone());
			}
			dc.setDimWordList(cloneList);
		}
		if (constWordList != null) {
			List<ConstWord> cloneList = new ArrayList<ConstWord>();
			for (ConstWord word : constWordList) {
				cloneList.add((ConstWord) word.deepClone());
			}
			dc.setConstWordList(cloneList);
		}
		return dc;
	}

	// ----------------------------------------------------------------------
	private static final String DIM_WORD_LIST_KEY ="dimWordList";
	private static final String CONST_WORD_LIST_KEY ="constWordList";

	public DimConfig(JSONObject jo) {
		if (jo == null) {
			return;
		}
		// Each key is read in its own try. A missing key makes getJSONArray throw, which is caught
		// silently and leaves that list null. A bad element is printed and skipped, and the rest
		// are kept.
		JSONArray ja;
		try {
			ja = jo.getJSONArray(DIM_WORD_LIST_KEY);
			if (ja != null) {
				dimWordList = new ArrayList<DimWord>();
				for (int i = 0; i < ja.length(); i++) {
					try {
						dimWordList.add(new DimWord(getJSONObject(ja.get(i))));
					}catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}catch (Exception ex) {
		}
		try {
			ja = jo.getJSONArray(CONST_WORD_LIST_KEY);
			if (ja != null) {
				constWordList = new ArrayList<ConstWord>();
				for (int i = 0; i < ja.length(); i++) {
					try {
						constWordList.add(new ConstWord(getJSONObject(ja.get(i))));
					}catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}catch (Exception ex) {
		}
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		// Both lists are written through the inherited setList under the same keys the JSON
		// constructor reads.
		setList(jo, DIM_WORD_LIST_KEY, dimWordList);
		setList(jo, CONST_WORD_LIST_KEY, constWordList);
		return jo.toString();
	}
}
