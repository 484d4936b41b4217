/*
 * Represents a word that stands for a group of fields, along with an int telling whether it
 * modifies the value before or after it. The link to the field cluster is transient and must be
 * set before prepare. prepare copies the cluster's field set, and the tables derived from it, into
 * the inherited fieldSet and tableSet.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字段簇词：一组字段的称呼，比如“销售”指销售额和销量
 */
public class ClusterWord extends Word {
	private static final long serialVersionUID = 1L;

	private int positionStyle; // 修饰前面还是后面的值
	/**
	 * Neither deepClone nor the stream methods carry this, so copies and deserialized words need
	 * it set again.
	 */
	private transient FieldCluster fieldCluster; // 对应的字段簇，prepare前设置

	private static final String PS_KEY = "ps";

	public ClusterWord() {
	}

	public ClusterWord(String name) {
		super(name);
	}

	public ClusterWord(JSONObject jo) {
		if (jo == null) return;
		super.setJSONObject(jo);
		positionStyle = getInt(jo, PS_KEY);
	}

	public String getWordType() {
		return "字段簇词";
	}

	public int getPositionStyle() {
		return positionStyle;
	}

	public void setPositionStyle(int ps) {
		this.positionStyle = ps;
	}

	public FieldCluster getFieldCluster() {
		return fieldCluster;
	}

	public void setFieldCluster(FieldCluster fieldCluster) {
		this.fieldCluster = fieldCluster;
	}

	public Table getTable() {
		return fieldCluster == null ? null : fieldCluster.getTable();
	}

	protected void prepare(LogicMetaData lmd) {
		if (fieldCluster != null) {
			// With no cluster set, fieldSet and tableSet keep their earlier values. A cluster
			// whose field set is null leaves tableSet null.
			fieldSet = fieldCluster.getFieldSet();
			tableSet = fieldSet == null ? null : Analyzer.getTableSet(fieldSet);
		}
	}

	public Object deepClone() {
		ClusterWord ret = new ClusterWord();
		super.cloneWord(ret);
		ret.setPositionStyle(positionStyle);
		return ret;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The superclass part comes first in both directions, followed by this class's marker byte
		// and the int. The order must match writeExternal.
		super.readExternal(in);
		in.readByte(); // version
		positionStyle = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1); // version
		out.writeInt(positionStyle);
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(PS_KEY, positionStyle);
		return jo.toString();
	}
}
