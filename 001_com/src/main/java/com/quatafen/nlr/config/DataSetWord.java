/*
 * A dataset word: a dataset name plus the field words that belong to it, as built for example by
 * ConfigUtils.getDataSetWordList. It persists through Externalizable and JSON, and deepClone
 * copies each field word as well. In expressions it renders as the bare dataset name.
 */
package com.quatafen.nlr.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 数据集语汇
public class DataSetWord extends Word {
	private String dataSetName;	// 数据集名称
	/**
	 * Null after the no-arg constructor, or when JSON lacks the list key. deepClone turns null
	 * into an empty list.
	 */
	private List<FieldWord> fieldWordList;
	
	private static final String DS_NAME_KEY = "dsName";
	private static final String FIELD_WORD_LIST_KEY = "fieldWordList";
	
	public DataSetWord() {
	}
	
	public String getDataSetName() {
		return dataSetName;
	}
	
	public void setDataSetName(String dsName) {
		this.dataSetName = dsName;
	}
	
	public String getWordType() {
		return "数据集词";
	}
	
	public List<FieldWord> getFieldWordList() {
		return fieldWordList;
	}

	public void setFieldWordList(List<FieldWord> fieldWordList) {
		this.fieldWordList = fieldWordList;
	}
	
	public Object deepClone() {
		DataSetWord word = new DataSetWord();
		super.cloneWord(word);
		word.dataSetName = this.dataSetName;
		
		// Field words are cloned one by one, so changing the clone's fields leaves the original's
		// untouched.
		List<FieldWord> cloneList = new ArrayList<FieldWord>();
		if (fieldWordList != null) {
			for (FieldWord fw : fieldWordList) {
				cloneList.add((FieldWord)fw.deepClone());
			}
		}
		word.setFieldWordList(cloneList);
		return word;
	}
	
	 public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		in.readByte(); // version
		dataSetName = (String)in.readObject();
		// The list is written as a single object by writeExternal and cast back unchecked here.
		fieldWordList = (List<FieldWord>)in.readObject();
 	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1); // version
		out.writeObject(dataSetName);
		out.writeObject(fieldWordList);
	}
	
	public DataSetWord(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		dataSetName = getString(jo, DS_NAME_KEY);
		
		try {
			// A missing key makes getJSONArray throw, and that exception is swallowed, leaving
			// fieldWordList null. If element i fails to convert, the elements before it stay in
			// the list.
			JSONArray ja = jo.getJSONArray(FIELD_WORD_LIST_KEY);
			if (ja != null) {
				fieldWordList = new ArrayList<FieldWord>();
				for (int i = 0; i < ja.length(); i++) {
					fieldWordList.add(new FieldWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception ex) {
			
		}		
		
	}
	
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(DS_NAME_KEY, dataSetName);
		setList(jo, FIELD_WORD_LIST_KEY, fieldWordList);
		return jo.toString();
	}
	
	// 是数据项
	public boolean isData() {
		return true;
	}
	
	/**
	 * Returns the dataset name, or null if it was never set. ifAddDsName has no effect here.
	 */
	public String toExpression(boolean ifAddDsName) {
		return dataSetName;
	}
}
