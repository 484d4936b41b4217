/*
 * Pairs one field cluster with the cluster words that name it, and moves the pair through JSON,
 * Java streams and deep copies. The JSON constructor builds the cluster from the fieldCluster key
 * and one ClusterWord for each element of clusterWordList. setTableName then passes a table name
 * down to the cluster. The stream form is a marker byte followed by the cluster and the word list,
 * written as objects.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.ICloneable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表视图中一个字段簇的配置：字段簇和它的字段簇词
 */
public class FieldClusterConfig extends IJSONObject implements Externalizable, ICloneable {
	private static final long serialVersionUID = 1L;

	private FieldCluster fieldCluster;
	private List<ClusterWord> clusterWordList;

	private static final String KEY_FIELD_CLUSTER = "fieldCluster";
	private static final String KEY_CLUSTER_WORD_LIST = "clusterWordList";

	public FieldClusterConfig() {
	}

	public FieldClusterConfig(JSONObject jo) {
		if (jo == null) {
			return;
		}
		fieldCluster = new FieldCluster(getJSONObject(getObject(jo, KEY_FIELD_CLUSTER)));
		try {
			if (jo.has(KEY_CLUSTER_WORD_LIST)) {
				JSONArray ja = jo.getJSONArray(KEY_CLUSTER_WORD_LIST);
				// The word list is created only when its key exists, so without the key it stays
				// null rather than empty.
				clusterWordList = new ArrayList<ClusterWord>();
				for (int i = 0; i < ja.length(); i++) {
					clusterWordList.add(new ClusterWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (JSONException ex) {
		}
	}

	public FieldCluster getFieldCluster() {
		return fieldCluster;
	}

	public void setFieldCluster(FieldCluster fieldCluster) {
		this.fieldCluster = fieldCluster;
	}

	public List<ClusterWord> getClusterWordList() {
		return clusterWordList;
	}

	public void setClusterWordList(List<ClusterWord> clusterWordList) {
		this.clusterWordList = clusterWordList;
	}

	/**
	 * 设置字段簇所在的表名
	 */
	public void setTableName(String tableName) {
		// Does nothing until a cluster is present, so call it after the cluster has been set or
		// read.
		if (fieldCluster != null) {
			fieldCluster.setTableName(tableName);
		}
	}

	public Object deepClone() {
		FieldClusterConfig fcc = new FieldClusterConfig();
		if (fieldCluster != null) {
			// The copy shares neither the cluster nor the words. ClusterWord.deepClone does not
			// carry the words' transient cluster link.
			fcc.setFieldCluster((FieldCluster) fieldCluster.deepClone());
		}
		if (clusterWordList != null) {
			List<ClusterWord> list = new ArrayList<ClusterWord>();
			for (ClusterWord cw : clusterWordList) {
				list.add((ClusterWord) cw.deepClone());
			}
			fcc.setClusterWordList(list);
		}
		return fcc;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte(); // version
		fieldCluster = (FieldCluster) in.readObject();
		clusterWordList = (List<ClusterWord>) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // version
		out.writeObject(fieldCluster);
		out.writeObject(clusterWordList);
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		if (fieldCluster != null) {
			// The cluster is nested as a JSON object by reparsing its string form, and is left out
			// when null.
			jo.put(KEY_FIELD_CLUSTER, new JSONObject(fieldCluster.toJSONString()));
		}
		setList(jo, KEY_CLUSTER_WORD_LIST, clusterWordList);
		return jo.toString();
	}
}
