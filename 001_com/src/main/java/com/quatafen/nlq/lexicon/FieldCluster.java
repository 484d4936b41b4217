/*
 * Groups field views of one table view into a named cluster, with a subset marked for duplicate
 * checking. Only the id and the two name lists are persisted, through Externalizable and JSON. The
 * FieldView arrays, table view and table name are runtime state filled in through the setters.
 * containField matches a field word against the resolved FieldView array by reference, so
 * setFieldViews must have been called first.
 */
package com.quatafen.nlq.lexicon;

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
 * 字段集合（字段簇）
 */
public class FieldCluster extends IJSONObject implements Externalizable,
		ICloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * 字段簇ID（名称）
	 */
	private String id;
	/**
	 * 组成字段簇的字段视图名列表
	 */
	private List<String> fieldViewNameList;
	/**
	 * 簇内查重字段名列表
	 */
	private List<String> markFieldViewNames;
	/**
	 * 所在表视图
	 */
	private TableView tableView;
	/**
	 * 组成字段簇的字段对象列表
	 */
	private FieldView[] fieldViews;
	/**
	 * 簇内查重字段对象数组
	 */
	private FieldView[] markFieldViews;
	/**
	 * 是否是默认字段簇
	 */
	private boolean isDefault = false;
	/**
	 * 临时记录各字段簇对应的表名
	 */
	private transient String tableName;

	public FieldCluster() {

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public TableView getTableView() {
		return tableView;
	}

	public void setTableView(TableView tableView) {
		this.tableView = tableView;
	}

	public FieldView[] getFieldViews() {
		return fieldViews;
	}

	public void setFieldViews(FieldView[] fieldViews) {
		this.fieldViews = fieldViews;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<String> getFieldViewNameList() {
		return fieldViewNameList;
	}

	public void setFieldViewNameList(List<String> fieldViewNameList) {
		this.fieldViewNameList = fieldViewNameList;
	}

	public List<String> getMarkFieldViewNames() {
		return this.markFieldViewNames;
	}

	public void setMarkFieldViewNames(List<String> markFieldViewNames) {
		this.markFieldViewNames = markFieldViewNames;
	}

	public FieldView[] getMarkFieldViews() {
		return markFieldViews;
	}

	public void setMarkFieldViews(FieldView[] markFieldViews) {
		this.markFieldViews = markFieldViews;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	@Override
	public Object deepClone() {
		// Copies the id, the table name and fresh copies of both name lists. The resolved
		// FieldView arrays, table view and default flag are not copied, so the clone must be
		// resolved again before containField is used.
		FieldCluster fc = new FieldCluster();
		fc.setId(id);

		if (fieldViewNameList != null) {
			List<String> cloneList = new ArrayList<String>();
			cloneList.addAll(fieldViewNameList);
			fc.setFieldViewNameList(cloneList);
		}

		fc.setTableName(tableName);

		if (markFieldViewNames != null) {
			List<String> cloneList = new ArrayList<String>();
			cloneList.addAll(markFieldViewNames);
			fc.setMarkFieldViewNames(cloneList);
		}
		return fc;
	}

	/**
	 * 实现Externalizable接口
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Field order here must match writeExternal; the version byte is read and not checked.
		@SuppressWarnings("unused")
		byte v = in.readByte();
		id = (String) in.readObject();
		fieldViewNameList = (List<String>) in.readObject();
		markFieldViewNames = (List<String>) in.readObject();
	}

	/**
	 * 实现Externalizable接口
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Writes the version byte, then the id and both name lists; the runtime arrays and table
		// links are not written.
		out.writeByte(1); // 版本号
		out.writeObject(id);
		out.writeObject(fieldViewNameList);
		out.writeObject(markFieldViewNames);
	}

	/**
	 * Json序列化
	 */
	private static final String ID_KEY = "ID";
	private static final String FIELD_VIEW_NAME_LIST_KEY = "fieldViewNameList";
	private static final String MARK_FIELD_VIEW_NAMES_KEY = "markFieldViewNames";

	public FieldCluster(JSONObject jo) {
		if (jo == null) {
			return;
		}
		// Each list is read inside its own try block. A missing or malformed key leaves only that
		// list null, and the other is still read.
		id = getString(jo, ID_KEY);
		try {
			JSONArray ja = jo.getJSONArray(FIELD_VIEW_NAME_LIST_KEY);
			if (ja != null) {
				fieldViewNameList = new ArrayList<String>();
				for (int i = 0; i < ja.length(); i++) {
					fieldViewNameList.add(ja.getString(i));
				}
			}
		} catch (Exception ex) {
		}
		try {
			JSONArray ja = jo.getJSONArray(MARK_FIELD_VIEW_NAMES_KEY);
			if (ja != null) {
				markFieldViewNames = new ArrayList<String>();
				for (int i = 0; i < ja.length(); i++) {
					markFieldViewNames.add(ja.getString(i));
				}
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put(ID_KEY, id);
		setList(jo, FIELD_VIEW_NAME_LIST_KEY, fieldViewNameList);
		jo.put(MARK_FIELD_VIEW_NAMES_KEY, markFieldViewNames);
		return jo.toString();
	}

	/**
	 * 字段簇中包含指定字段
	 */
	public boolean containField(Word word) {
		// Any word that is not a FieldWord, including null, yields false.
		if (word instanceof FieldWord) {
			return containField((FieldWord) word);
		} else {
			return false;
		}
	}

	public boolean containField(FieldWord fieldWord) {
		// Membership is by object identity, so a FieldView made by deepClone or by another pass is
		// not a member even with the same name.
		FieldView[] fieldViews = getFieldViews();
		FieldView f = fieldWord.getFieldView();
		for (FieldView fieldView : fieldViews) {
			if (fieldView == f) {
				return true;
			}
		}
		return false;
	}
}
