/*
 * Enumeration type holding a list of items and the type of their values. After loading, prepare
 * turns each item into one or more ConstWord objects linked back to it, and getWords appends them
 * to a caller's list. prepare must therefore run before getWords, and the word list is built once
 * and then kept.
 */
package com.quatafen.nlp.config;

import com.quatafen.common.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 枚举类型
 *
 */
public class EnumType extends IType {
	private List<EnumItem> itemList;
	private String pattern;
	private String valueTypeID; // 枚举值类型ID
	private IType valueType;
	
	private List<ConstWord> constWordList; // transient
	
	private static final String KEY_ITEM_LIST = "itemList";
	private static final String KEY_PATTERN = "pattern";
	private static final String KEY_VALUE_TYPE_ID = "valueTypeID";
	
	public EnumType() {
	}

	public int getKind() {
		return 2;
	}

	public boolean isNormalType() {
		return false;
	}

	public List<EnumItem> getItemList() {
		return itemList;
	}

	public void setItemList(List<EnumItem> itemList) {
		this.itemList = itemList;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getValueTypeID() {
		return valueTypeID;
	}

	public void setValueTypeID(String valueTypeID) {
		this.valueTypeID = valueTypeID;
	}
	
	public IType getValueType() {
		return valueType;
	}

	public void setValueType(IType valueType) {
		this.valueType = valueType;
	}
	
	/**
	 * Compatible when other is this very type, when other is null and a value type is set, or when
	 * other is the same object as the value type. Any other type, even one with equal content, is
	 * incompatible.
	 */
	public boolean isCompatible(IType other) {
		if (this == other) {
			return true;
		} else if (other == null) {
			return valueType != null;
		} else {
			return valueType == other;
		}
	}	
	
	public Object deepClone() {
		EnumType enumType = new EnumType();
		super.cloneType(enumType);
		if (itemList != null) {
			List<EnumItem> cloneList = new ArrayList<EnumItem>();
			for (EnumItem item : itemList) {
				cloneList.add((EnumItem) item.deepClone());
			}
			enumType.setItemList(cloneList);
		}
		enumType.setPattern(pattern);
		enumType.setValueTypeID(valueTypeID);
		return enumType;
	}
	
	public EnumType(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		try {
			// getJSONArray throws when the key is absent, which leaves itemList null; a failure
			// partway through keeps the items read so far.
			JSONArray ja = jo.getJSONArray(KEY_ITEM_LIST);
			if (ja != null) {
				itemList = new ArrayList<EnumItem>();
				for (int i = 0; i < ja.length(); i++) {
					itemList.add(new EnumItem(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}
		pattern = getString(jo, KEY_PATTERN);
		valueTypeID = getString(jo, KEY_VALUE_TYPE_ID);
	}
	
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		setList(jo, KEY_ITEM_LIST, itemList);
		jo.put(KEY_PATTERN, pattern);
		jo.put(KEY_VALUE_TYPE_ID, valueTypeID);
		return jo.toString();
	}
	
	public void prepare(Lexicon lexicon) {
		// Runs once; later calls keep the words already built.
		if (constWordList != null) {
			return;
		}
		constWordList = new ArrayList<ConstWord>();
		if (itemList != null) {
			String id = getId();
			for (EnumItem item : itemList) {
				String wordName = item.getConstWordName();
				// An item without a usable constWordName gives one word named by its ID. Otherwise
				// the names are split on commas, so A,B gives two words, A and B, for the same
				// item, with any spaces kept.
				if (!StringUtils.isValidString(wordName)) {
					ConstWord cw = new ConstWord();
					String itemId = item.getId();
					cw.setName(itemId);
					cw.setEnumTypeID(id);
					cw.setEnumItemID(itemId);
					cw.setEnumIte(item);
					constWordList.add(cw);
				} else {
					for (String name : wordName.split(",")) {
						ConstWord cw = new ConstWord();
						cw.setName(name);
						cw.setEnumTypeID(getId());
						cw.setEnumItemID(item.getId());
						cw.setEnumIte(item);
						constWordList.add(cw);
					}
				}
			}
		}
	}
	
	public void getWords(List<Word> out) {
		// Needs prepare to have run; addAll on a null list throws NullPointerException.
		out.addAll(constWordList);
	}
}
