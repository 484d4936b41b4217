/*
 * Represents a measure word tied to a base measure schema by a ratio, and derives the fields and
 * tables it touches from that schema's field list. Serialization writes the superclass state
 * first, then its own version byte, schema and ratio, and reading follows the same order.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.metadata.LogicMetaData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 量词
 * <p>
 * 量词表示某个度量的数量，属于聚合运算，因此包含在指标词中。
 * 聚合运算表达式，比如：值是多少，就是指标值
 */
public class MeasureWord extends Word {
	
	private static final long serialVersionUID = 1L;
	// 系数，用于体现量词和基准词之间倍数的关系
	private double ratio;
	// 基准量词, 例如: 基准量词对应个, 那么斤, 公斤都应该对应个. 这是对应的是基准词.
	private MeasureSchema measureSchema;	
	
	private static final String RATIO_KEY = "ratio";
	
	public MeasureWord() {
		super();
	}
	
	public MeasureWord(String name) {
		super(name);
	}
	
	public String getWordType() {
		return "量词";
	}

	public MeasureSchema getMeasureSchema() {
		return measureSchema;
	}

	public void setMeasureSchema(MeasureSchema measureSchema) {
		this.measureSchema = measureSchema;
	}

	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}
	
	public Object deepClone() {
		MeasureWord word = new MeasureWord();
		// Copies the inherited word state; the schema is assigned by reference, not cloned.
		super.cloneWord(word);
		word.setMeasureSchema(measureSchema);
		word.setRatio(ratio);
		return word;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		in.readByte(); // 版本号
		measureSchema = (MeasureSchema)in.readObject();
		ratio = in.readDouble();
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1); // 版本号
		out.writeObject(measureSchema);
		out.writeDouble(ratio);
	}

	public MeasureWord(JSONObject jo) {
		if (jo == null) {
			return;
		}
		// Only the Word fields and the ratio come from JSON; measureSchema is not set here, and
		// toJSONString likewise writes no schema.
		super.setJSONObject(jo);
		ratio = getDouble(jo, RATIO_KEY);
	}
	
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(RATIO_KEY, ratio);
		return jo.toString();
	}
	
	/**
	 * 对词进行预处理
	 */
	protected void prepare(LogicMetaData lmd) {
		List<FieldView> fieldList = null;
		if (measureSchema != null) {
			fieldList = measureSchema.getFieldList();
		}
		// With no schema or an empty field list, both derived sets are cleared to null so no sets
		// from an earlier prepare remain; otherwise the sorted field set is used to look up the
		// tables.
		if (fieldList == null || fieldList.isEmpty()) {
			fieldSet = null;
			tableSet = null;
		} else {
			fieldSet = Analyzer.sort(fieldList);
			tableSet = Analyzer.getTableSet(fieldSet);
		}
	}

}
