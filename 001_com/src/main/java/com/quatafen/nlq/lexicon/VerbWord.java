/*
 * A verb word that links a left and a right field cluster. Only the two cluster IDs are persisted,
 * through Externalizable and JSON, and copied by deepClone. The FieldCluster objects are set
 * afterwards, either directly or by resolving a foreign-key FieldView against a Lexicon. Until
 * then, the field-set and table lookups return null.
 */
package com.quatafen.nlq.lexicon;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class VerbWord extends IClusterWord {
	private static final long serialVersionUID = 1L;
	private String leftFieldClusterID;
	private String rightFieldClusterID;
	private FieldCluster leftFieldCluster;
	private FieldCluster rightFieldCluster;

	private static final String LEFT_FIELD_CLUSTER_ID_KEY = "leftFieldClusterID";
	private static final String RIGHT_FIELD_CLUSTER_ID_KEY = "rightFieldClusterID";

	public VerbWord() {
	}

	public VerbWord(String name) {
		super(name);
	}

	public String getWordType() {
		return "动词";
	}

	public String getLeftFieldClusterID() {
		return leftFieldClusterID;
	}

	public void setLeftFieldClusterID(String leftFieldClusterID) {
		this.leftFieldClusterID = leftFieldClusterID;
	}

	public String getRightFieldClusterID() {
		return rightFieldClusterID;
	}

	public void setRightFieldClusterID(String rightFieldClusterID) {
		this.rightFieldClusterID = rightFieldClusterID;
	}

	public FieldCluster getLeftFieldCluster() {
		return leftFieldCluster;
	}

	public void setLeftFieldCluster(FieldCluster leftFieldCluster) {
		this.leftFieldCluster = leftFieldCluster;
	}

	/**
	 * Resolves the left cluster from a foreign-key field view, which must be non-null.
	 */
	public void setLeftFieldCluster(FieldView fkFieldView, Lexicon lexicon) {
		this.leftFieldCluster = fkFieldView.getForeignKeyCluster(lexicon);
	}

	public FieldCluster getRightFieldCluster() {
		return rightFieldCluster;
	}

	public void setRightFieldCluster(FieldCluster rightFieldCluster) {
		this.rightFieldCluster = rightFieldCluster;
	}

	public void setRightFieldCluster(FieldView fkFieldView, Lexicon lexicon) {
		this.rightFieldCluster = fkFieldView.getForeignKeyCluster(lexicon);
	}

	/**
	 * The copy gets the IDs and editTableName but not the resolved clusters. It must be resolved
	 * again before getLeftFieldSet or getTableView return anything.
	 */
	public Object deepClone() {

		VerbWord word = new VerbWord();
		super.cloneWord(word);
		word.setLeftFieldClusterID(leftFieldClusterID);
		word.setRightFieldClusterID(rightFieldClusterID);
		word.setEditTableName(editTableName);
		return word;
	}

	/**
	 * Reads in exactly the order writeExternal writes: the superclass data, a version byte that is
	 * discarded, then the left and right IDs. An empty ID read back becomes null, so a null ID
	 * survives a round trip while an empty-string ID comes back as null.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		in.readByte();
		this.leftFieldClusterID = in.readUTF();
		this.leftFieldClusterID = leftFieldClusterID.length() == 0 ? null : leftFieldClusterID;
		this.rightFieldClusterID = in.readUTF();
		this.rightFieldClusterID = rightFieldClusterID.length() == 0 ? null : rightFieldClusterID;
	}

	/**
	 * writeUTF cannot handle null, so a null cluster ID is written as an empty string.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1);
		out.writeUTF(leftFieldClusterID == null ? "" : leftFieldClusterID);
		out.writeUTF(rightFieldClusterID == null ? "" : rightFieldClusterID);
	}

	/**
	 * A null object leaves both IDs null.
	 */
	public VerbWord(JSONObject jo) {
		if (jo == null)
			return;
		super.setJSONObject(jo);
		this.leftFieldClusterID = getString(jo, LEFT_FIELD_CLUSTER_ID_KEY);
		this.rightFieldClusterID = getString(jo, RIGHT_FIELD_CLUSTER_ID_KEY);
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		// org.json removes a key whose value is null, so an unset ID is absent from the output.
		jo.put(LEFT_FIELD_CLUSTER_ID_KEY, this.leftFieldClusterID);
		jo.put(RIGHT_FIELD_CLUSTER_ID_KEY, this.rightFieldClusterID);
		return jo.toString();
	}

	public FieldView[] getLeftFieldSet() {
		if (leftFieldCluster != null)
			return leftFieldCluster.getFieldViews();
		else
			return null;
	}

	public FieldView[] getRightFieldSet() {
		if (rightFieldCluster != null)
			return rightFieldCluster.getFieldViews();
		else
			return null;
	}

	/**
	 * The left cluster's table is preferred, and the right one is used only when no left cluster
	 * is set.
	 */
	public TableView getTableView() {
		if (leftFieldCluster != null)
			return leftFieldCluster.getTableView();
		else if (rightFieldCluster != null)
			return rightFieldCluster.getTableView();
		else
			return null;
	}
}
