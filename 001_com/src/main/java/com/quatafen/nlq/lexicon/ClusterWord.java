/*
 * Represents a lexicon word bound to a field cluster, saved as a cluster ID, a field-view ID and
 * verb and noun flags. Only the IDs and the flags are cloned, externalized and stored in JSON. The
 * FieldCluster, the foreign-key view and word, and the cached mark field words are runtime links
 * filled by the setFieldCluster overloads. getTableView, containField and getMarkFieldWords read
 * fieldCluster directly, as do the left-side getters of a verb word, so one of those setters must
 * run first. Only the left side can be non-null, and only for verb words.
 */
package com.quatafen.nlq.lexicon;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 簇词。
 */
public class ClusterWord extends IClusterWord {
	private static final long serialVersionUID = 1l;

	/** 关联的字段簇ID **/
	private String fieldClusterID;

	/** 关联的字段视图ID**/
	private String fieldViewID;

	/** 是否是动词词素 **/
	private boolean isVerbWord;

	/** 是否是名词词素 **/
	private boolean isNounWord;

	//不用序列化
	private FieldCluster fieldCluster;
	/**
	 * Built on the first getMarkFieldWords call and then reused; nothing resets it, so it keeps
	 * the views of the cluster present at that first call.
	 */
	private FieldWord[] markFieldWords;

	/**
	 * Set only by the FieldView overload of setFieldCluster; while it is null, getDimFieldRefTable
	 * returns null.
	 */
	private FieldView fkFieldView;
	private FieldWord fkFieldWord;

	private static final String KEY_FIELD_CLUSTER_ID = "fieldClusterID";
	private static final String KEY_FIELD_VIEW_ID = "fieldViewID";
	private static final String KEY_IS_VERB_WORD = "isVerbWord";
	private static final String KEY_IS_NOUN_WORD = "isNounWord";

	public ClusterWord() {
	}

	public ClusterWord(String name) {
		super(name);
	}

	@Override
	public String getWordType() {
		return "\u7c07\u8bcd";
	}

	public String getFieldClusterID() {
		return fieldClusterID;
	}
	
	public void setFieldClusterID(String fieldClusterID) {
		this.fieldClusterID = fieldClusterID;
	}

	public String getFieldViewID() {
		return fieldViewID;
	}

	public void setFieldViewID(String fieldViewID) {
		this.fieldViewID = fieldViewID;
	}

	public boolean isVerbWord() {
		return isVerbWord;
	}

	public void setVerbWord(boolean isVerbWord) {
		this.isVerbWord = isVerbWord;
	}

	@Override
	public boolean isNounWord() {
		return isNounWord;
	}

	public void setNounWord(boolean isNounWord) {
		this.isNounWord = isNounWord;
	}

	@Override
	public FieldCluster getFieldCluster() {
		return fieldCluster;
	}
	
	/**
	 * Gives the same cluster as getFieldCluster, whether or not this is a verb word.
	 */
	@Override
	public FieldCluster getLimitFieldCluster() {
		return fieldCluster;
	}

	public void setFieldCluster(FieldCluster fieldCluster) {
		this.fieldCluster = fieldCluster;
	}

	/**
	 * Links this word through a foreign-key field: the cluster is that view's foreign-key cluster,
	 * and a FieldWord named after this word is bound to the view and its table. fkFieldView must
	 * not be null, since its table is read first.
	 */
	public void setFieldCluster(FieldView fkFieldView, Lexicon lexicon) {
		TableView table = fkFieldView.getTableView();
		this.fkFieldView = fkFieldView;
		fieldCluster = fkFieldView.getForeignKeyCluster(lexicon);
		fkFieldWord = new FieldWord(getName());
		fkFieldWord.setTableName(table.getTableName());
		fkFieldWord.setFieldViewName(fkFieldView.getName());
		fkFieldWord.setTableView(table);
		fkFieldWord.setFieldView(fkFieldView);
	}

	@Override
	public FieldCluster getLeftFieldCluster() {
		// Non-verb words have no left side, and the right-side getters below always return null.
		if (isVerbWord) {
			return fieldCluster;
		}
		return null;
	}

	@Override
	public FieldCluster getRightFieldCluster() {
		return null;
	}

	@Override
	public FieldView[] getLeftFieldSet() {
		if (isVerbWord) {
			return fieldCluster.getFieldViews();
		}
		return null;
	}

	@Override
	public FieldView[] getRightFieldSet() {
		return null;
	}

	public Object deepClone() {
		ClusterWord word = new ClusterWord();
		super.cloneWord(word);
		word.setFieldClusterID(fieldClusterID);
		word.setFieldViewID(fieldViewID);
		word.setVerbWord(isVerbWord);
		word.setNounWord(isNounWord);
		// editTableName is inherited state copied with the four persisted fields; fieldCluster and
		// the other runtime links are not copied, so the clone needs setFieldCluster again.
		word.setEditTableName(editTableName);
		return word;
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		in.readByte();
		// writeUTF/readUTF cannot handle null, so a null ID is written as an empty string.
		fieldClusterID = in.readUTF();
		fieldClusterID = fieldClusterID.length() == 0 ? null : fieldClusterID;
		fieldViewID = in.readUTF();
		fieldViewID = fieldViewID.length() == 0 ? null : fieldViewID;
		isVerbWord = in.readBoolean();
		isNounWord = in.readBoolean();
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Marker byte skipped by readExternal; the field order after it must match the reads.
		out.writeByte(1);
		// Because empty strings are read back as null, an ID that really is empty also comes back
		// as null.
		out.writeUTF(fieldClusterID == null ? "" : fieldClusterID);
		out.writeUTF(fieldViewID == null ? "" : fieldViewID);
		out.writeBoolean(isVerbWord);
		out.writeBoolean(isNounWord);
	}

	public ClusterWord(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		fieldClusterID = getString(jo, KEY_FIELD_CLUSTER_ID);
		fieldViewID = getString(jo, KEY_FIELD_VIEW_ID);
		isVerbWord = getBoolean(jo, KEY_IS_VERB_WORD);
		isNounWord = getBoolean(jo, KEY_IS_NOUN_WORD);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(KEY_FIELD_CLUSTER_ID, fieldClusterID);
		jo.put(KEY_FIELD_VIEW_ID, fieldViewID);
		jo.put(KEY_IS_VERB_WORD, isVerbWord);
		jo.put(KEY_IS_NOUN_WORD, isNounWord);
		return jo.toString();
	}

	@Override
	public TableView getTableView() {
		return fieldCluster.getTableView();
	}

	@Override
	public FieldWord[] getMarkFieldWords() {
		// Each mark field view of the cluster becomes a FieldWord named after that view, all tied
		// to the table of the first view. Example: views a and b on table T give words a and b,
		// both with table name T.
		if (markFieldWords == null) {
			FieldView[] fieldViews = fieldCluster.getMarkFieldViews();
			TableView tableView = fieldViews[0].getTableView();
			int fcount = fieldViews.length;
			markFieldWords = new FieldWord[fcount];
			for (int i = 0; i < fcount; i++) {
				FieldView fieldView = fieldViews[i];
				FieldWord markFieldWord = new FieldWord(fieldView.getName());
				markFieldWord.setTableName(tableView.getTableName());
				markFieldWord.setFieldViewName(fieldView.getName());
				markFieldWord.setTableView(tableView);
				markFieldWord.setFieldView(fieldView);
				markFieldWords[i] = markFieldWord;
			}
		}
		return markFieldWords;
	}

	public FieldView getFkFieldView() {
		return fkFieldView;
	}

	public boolean containField(FieldWord fieldWord) {
		return fieldCluster.containField(fieldWord);
	}

	@Override
	public TableView getDimFieldRefTable() {
		if (fkFieldView == null) {
			return null;
		}
		return fkFieldView.getDimFieldRefTable();
	}

	public FieldWord getFkFieldWord() {
		return fkFieldWord;
	}

}
