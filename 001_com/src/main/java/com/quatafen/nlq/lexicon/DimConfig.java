/*
 * Holds the dimension words and constant words configured for a dimension, as two lists that may
 * each be null. Dimension words are added one at a time with duplicate names skipped, or the whole
 * list is rebuilt from a name string. getDimName reads the first word, while setDimName writes to
 * every word. deepClone copies both lists word by word, and JSON loading and saving use one key
 * per list.
 */
package com.quatafen.nlq.lexicon;

import com.quatafen.common.ICloneable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 维配置信息
 */
public class DimConfig extends IJSONObject implements ICloneable {
	private List<DimWord> dimWordList;
	private List<ConstWord> constWordList;

	private static final String KEY_DIM_WORD_LIST = "dimWordList";
	private static final String KEY_CONST_WORD_LIST = "constWordList";

	public DimConfig() {
	}

	public void setDimWordList(List<DimWord> dimWordList) {
		this.dimWordList = dimWordList;
	}
	
	public List<DimWord> getDimWordList() {
		return dimWordList;
	}

	public List<ConstWord> getConstWordList() {
		return constWordList;
	}

	public void setConstWordList(List<ConstWord> constWordList) {
		this.constWordList = constWordList;
	}

	/**
	 * Null words and words whose name is already present are ignored; the list is created on the
	 * first add.
	 */
	public void addDimWord(DimWord dw) {
		if (dw == null) {
			return;
		}
		if (dimWordList == null) {
			dimWordList = new ArrayList<DimWord>();
		}
		if (!containsName(dw.getName())) {
			dimWordList.add(dw);
		}
	}

	public String getDimName() {
		DimWord dw = getFirstDimWord();
		if (dw == null) {
			return null;
		}
		return dw.getDimName();
	}

	public void setDimName(String dimName) {
		if (dimWordList == null || dimWordList.isEmpty()) {
			return;
		}
		for (DimWord dw : dimWordList) {
			dw.setDimName(dimName);
		}
	}

	/**
	 * Returns null for a null list and an empty string for an empty one. Example: words a and b
	 * give "a,b".
	 */
	public String getNames() {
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
	 * Replaces the whole list with new DimWords that carry only names, so dim names on the old
	 * words are lost; a null string sets the list to null. Duplicate names from the split are
	 * kept, unlike in addDimWord.
	 */
	public void setNames(String namesStr, boolean trimName) {
		if (namesStr == null) {
			dimWordList = null;
			return;
		}
		dimWordList = new ArrayList<DimWord>();
		String[] names = LexiconConfig.splitWordNames(namesStr);
		for (String name : names) {
			DimWord dw = new DimWord();
			if (trimName && name != null) {
				name = name.trim();
			}
			dw.setName(name);
			dimWordList.add(dw);
		}
	}

	public DimWord getFirstDimWord() {
		if (dimWordList == null || dimWordList.isEmpty()) {
			return null;
		}
		return dimWordList.get(0);
	}

	/**
	 * Names are compared exactly and case-sensitively; a null name or a null list gives false.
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

	public Object deepClone() {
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

	public DimConfig(JSONObject jo) {
		if (jo == null) {
			return;
		}
		JSONArray ja;
		// A missing or non-array key throws inside this try and leaves the list null; a bad entry
		// is printed and skipped, so the other entries still load.
		try {
			ja = jo.getJSONArray(KEY_DIM_WORD_LIST);
			if (ja != null) {
				dimWordList = new ArrayList<DimWord>();
				for (int i = 0; i < ja.length(); i++) {
					try {
						dimWordList.add(new DimWord(getJSONObject(ja.get(i))));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
		}
		try {
			ja = jo.getJSONArray(KEY_CONST_WORD_LIST);
			if (ja != null) {
				constWordList = new ArrayList<ConstWord>();
				for (int i = 0; i < ja.length(); i++) {
					try {
						constWordList
								.add(new ConstWord(getJSONObject(ja.get(i))));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		setList(jo, KEY_DIM_WORD_LIST, dimWordList);
		setList(jo, KEY_CONST_WORD_LIST, constWordList);
		return jo.toString();
	}

}
