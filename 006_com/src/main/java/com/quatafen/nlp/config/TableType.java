/*
 * A non-normal IType of kind 19 that describes a structured object as a list of TableField
 * entries. The JSON constructor builds the fields. prepare resolves each field's type and gathers
 * every word usable with this type into wordList, which getWords then hands out. getFieldIndex
 * maps a field word back to its position.
 */
package com.quatafen.nlp.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 结构化对象类型。
 * 
 */
public class TableType extends IType {
	private List<TableField> fieldList; // 表字段列表

	// JSON Key
	private static final String KEY_FIELD_LIST = "fieldList";
	/**
	 * Null until prepare runs, so getWords must come after prepare.
	 */
	private List<Word> wordList; // 可用的词汇组合

	public TableType() {
	}

	public int getKind() {
		return 19;
	}

	@Override
	public boolean isNormalType() {
		return false;
	}

	public List<TableField> getFieldList() {
		return fieldList;
	}

	public void setFieldList(List<TableField> fieldList) {
		this.fieldList = fieldList;
	}

	public IType getFieldType(int index) {
		return fieldList.get(index).getValueType();
	}

	/**
	 * IType的深度克隆
	 * 
	 * @return Object
	 */
	public Object deepClone() {
		// Each TableField is deep-cloned. wordList is not carried over, so the clone builds its
		// own words on its next prepare.
		TableType tableType = new TableType();
		super.cloneType(tableType);
		if (fieldList != null) {
			List<TableField> cloneList = new ArrayList<TableField>();
			for (TableField tf : fieldList) {
				tf = (TableField) tf.deepClone();
				cloneList.add(tf);
			}
			tableType.setFieldList(cloneList);
			return tableType;
		} else {
			return tableType;
		}
	}

	public TableType(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		// A missing fieldList key or a bad entry is swallowed. fieldList is then left null, or
		// holds only the fields parsed before the failure.
		try {
			JSONArray ja = jo.getJSONArray(KEY_FIELD_LIST);
			if (ja != null) {
				this.fieldList = new ArrayList<TableField>();
				for (int i = 0; i < ja.length(); i++) {
					fieldList.add(new TableField(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		setList(jo, KEY_FIELD_LIST, fieldList);
		return jo.toString();
	}

	/**
	 * 进行预处理，组装词汇容易供获取
	 */
	public void prepare(Lexicon lexicon) {
		// Runs once per instance, and fieldList must be non-null. wordList is assigned before the
		// loop, so if the same instance is met again during the walk, that call returns here at
		// once.
		if (wordList != null) {
			return;
		}
		wordList = new ArrayList<Word>();
		for (TableField tf : fieldList) {
			tf.prepare(lexicon);
			List<String> nameList = tf.getNameList();
			if (nameList != null) {
				for (String name : nameList) {
					TableFieldWord tfw = new TableFieldWord(name, this, tf);
					wordList.add(tfw);
				}
			}
			// Words of enum and nested table value types are appended after this field's own
			// names, so wordList holds the words of the whole nested structure.
			IType valueType = tf.getValueType();
			if (valueType instanceof EnumType) {
				EnumType enumType = (EnumType) valueType;
				enumType.prepare(lexicon);
				enumType.getWords(wordList);
			} else if (valueType instanceof TableType) {
				TableType tt = (TableType) valueType;
				tt.prepare(lexicon);
				tt.getWords(wordList);
			}
		}
	}

	public void getWords(List<Word> out) {
		out.addAll(wordList);
	}

	/**
	 * 根据操作名称取TableField的序号，找不到返回-1
	 * 
	 * @param fieldWordName
	 * @return int
	 */
	public int getFieldIndex(String fieldWordName) {
		// Returns the first field listing the name. For example, with fields a {x} and b {y}, "y"
		// gives 1 and "z" gives -1.
		for (int i = 0; i < fieldList.size(); i++) {
			TableField tableField = fieldList.get(i);
			if (tableField.containWord(fieldWordName)) {
				return i;
			}
		}
		return -1;
	}
}
