/*
 * Holds a word's display name apart from the value it contributes to expressions, along with an
 * optional dimension field, measure word and data type. Constructors given a dimension table bind
 * the dimension to that table's primary key field.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.Table;

import org.json.JSONException;

/**
 * 表示列值的词. 例如"重庆"是维"城市"的一个值。
 */
public class ValueWord extends Word {
	private String value;
	private Field dim;
	private MeasureWord measureWord;
	/**
	 * Stays at the default until setDataType is called; isNumber is true only for DATATYPE_NUMBER.
	 */
	private int dataType=Lexicon.DATATYPE_DEFAULT;//字段类型
	public ValueWord(){
		super();
	}
	/**
	 * 构造新对象
	 * @param name 词名
	 */
	public ValueWord(String name){
		// The name doubles as the value.
		super(name);
		value=name;
	}
	/**
	 * 构造新对象
	 * @param name 词名
	 * @param value 值
	 */	
	public ValueWord(String name, String value) {
		super(name);
		this.value = value;
	}
	/**
	 * 构造新对象
	 * @param value 值
	 * @param dimTable 值对应的维表
	 */
	public ValueWord(String value, Table dimTable) {
		super(value);
		this.value = value;
		this.dim = dimTable.getPKField();
	}
	/**
	 * 构造新对象
	 * @param name 词名
	 * @param value 值
	 * @param dimTable 值对应的维表
	 */	
	public ValueWord(String name, String value, Table dimTable) {
		super(name);
		this.value = value;
		this.dim = dimTable.getPKField();
	}
	public String getWordType() {
		// Any word with a dimension is labelled a date value whatever its data type. Otherwise the
		// label follows isNumber.
		if (dim != null) {
			return "日期值";
		} else {
			if(isNumber()){
				return "数值";
			}else{
				return "字符串值";
			}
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
	public void setDim(Field dim) {
		this.dim = dim;
	}
	public boolean isNumber(){
		return dataType==Lexicon.DATATYPE_NUMBER;
	}
	public int getDataType(){
		return dataType;
	}
	public void setDataType(int dataType){
		this.dataType=dataType;
	}
	public Object deepClone(){
		throw new RuntimeException();
	}
	public String toString(){
		return name;
	}
	public String toJSONString() throws JSONException{
		throw new RuntimeException();
	}
	public MeasureWord getMeasureWord() {
		return measureWord;
	}
	public void setMeasureWord(MeasureWord measureWord) {
		this.measureWord = measureWord;
	}
}
