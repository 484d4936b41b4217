/*
 * A lexicon word standing for a concrete value, with a business value, an optional time-interval
 * value, a dimension field, a measure word and a parameter index. Its dataType code drives
 * getWordType and isNumber, and setDim, setTimeIntervalValue and setDataType all write it, so the
 * last of these calls wins.
 */
package com.quatafen.nlq.lexicon;

import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.Table;

import org.json.JSONException;

public class ValueWord extends Word {
	private String value;// 业务值
	private String timeIntervalValue;//时间跨度值 
	private Field dim;
	private MeasureWord measureWord;
	private int dataType = 0;
	private int paramIndex = -1;

	public ValueWord() {
	}

	public ValueWord(String name) {
		super(name);
		this.value = name;
	}

	public ValueWord(String name, String value) {
		super(name);
		this.value = value;
	}

	/**
	 * dimTable must be non-null, since its primary-key field becomes the dim and sets dataType
	 * through setDim.
	 */
	public ValueWord(String value, Table dimTable) {
		super(value);
		this.value = value;
		this.setDim(dimTable.getPKField());
	}

	public ValueWord(String name, String value, Table dimTable) {
		super(name);
		this.value = value;
		this.setDim(dimTable.getPKField());
	}
	
	public String getTimeIntervalValue() {
		return timeIntervalValue;
	}

	/**
	 * Forces dataType to 13, whatever setDim chose before.
	 */
	public void setTimeIntervalValue(String timeIntervalValue) {
		this.timeIntervalValue = timeIntervalValue;
		this.dataType = 13;
	}

	/**
	 * Codes 1, 11 and 12 map directly. Any other code, including 8 and 13, gives the date label
	 * when a dim is set and the string label otherwise.
	 */
	public String getWordType() {
		if (this.dataType == 1) {
			return "数值";
		} else if (this.dataType == 11) {
			return "字符串值";
		} else if (this.dataType == 12) {
			return "布尔值";
		} else {
			if (this.dim != null)
				return "日期值";
			return "字符串值";
		}
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Field getDim() {
		return dim;
	}

	/**
	 * Field types 1 to 7 become 1, 8 to 10 become 8, 11 and 12 stay, and others become 0. For
	 * example, a field of type 4 makes isNumber true and getWordType return 数值. A null dim leaves
	 * dataType unchanged.
	 */
	public void setDim(Field dim) {
		this.dim = dim;
		if(dim!=null) {
			int type = dim.getDataType();
			switch(type) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					dataType = 1;
					break;
				case 8:
				case 9:
				case 10:
					dataType = 8;
					break;
				case 11:
					dataType = 11;
					break;
				case 12:
					dataType = 12;
					break;
				default:
					dataType = 0;
					break;
				
			}
		}
	}

	public boolean isNumber() {
		return dataType == 1;
	}
	
	public int getDataType() {
		return dataType;
	}

	/**
	 * Choosing 13 copies the current value into timeIntervalValue, so setValue must come first.
	 */
	public void setDataType(int dataType) {
		this.dataType = dataType;
		if(dataType == 13)
			this.timeIntervalValue = this.value;
	}

	public Object deepClone() {
		throw new RuntimeException();
	}

	public String toString() {
		return name;
	}

	public String toJSONString() throws JSONException {
		throw new RuntimeException();
	}

	public MeasureWord getMeasureWord() {
		return measureWord;
	}

	public void setMeasureWord(MeasureWord measureWord) {
		this.measureWord = measureWord;
	}

	public int getParamIndex() {
		return paramIndex;
	}

	public void setParamIndex(int paramIndex) {
		this.paramIndex = paramIndex;
	}

}
