/*
 * Holds one table's view settings (its name, field view configs, field cluster configs and table
 * words) and turns them into derived field lists, a deep copy, Java externalized bytes and JSON
 * text. The JSON constructor and toJSONString use the same four keys. readExternal reads values in
 * exactly the order writeExternal writes them, after a leading version byte. Both loading paths
 * set the table name on every field cluster config, so clusters carry their owner's name after
 * loading.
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
 * 表视图配置
 * 
 */
public class TableViewConfig extends IJSONObject implements Externalizable, ICloneable {
    private static final long serialVersionUID = 1L;

    private String tableName;

    private List<FieldViewConfig> fieldViewConfigList;
    private List<FieldClusterConfig> fieldClusterConfigList;
    private List<TableWord> tableWordList;

    /**
     * These keys are shared by the JSON constructor and toJSONString, so renaming one changes both
     * the written and the expected JSON.
     */
    private static final String KEY_TABLE_NAME = "tableName";
    private static final String KEY_FIELD_VIEW_CONFIG_LIST = "fieldViewConfigList";
    private static final String KEY_FIELD_CLUSTER_CONFIG_LIST = "fieldClusterConfigList";
    private static final String KEY_TABLE_WORD_LIST = "tableWordList";

    /**
     * Externalizable needs a public no-argument constructor to create the instance before
     * readExternal fills it; all fields start null.
     */
    public TableViewConfig() {
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<FieldViewConfig> getFieldViewConfigList() {
        return fieldViewConfigList;
    }

    public void setFieldViewConfigList(List<FieldViewConfig> fieldViewConfigList) {
        this.fieldViewConfigList = fieldViewConfigList;
    }

    public List<FieldClusterConfig> getFieldClusterConfigList() {
        return fieldClusterConfigList;
    }

    public void setFieldClusterConfigList(List<FieldClusterConfig> fieldClusterConfigList) {
        this.fieldClusterConfigList = fieldClusterConfigList;
    }

    public List<TableWord> getTableWordList() {
        return tableWordList;
    }

    public void setTableWordList(List<TableWord> tableWordList) {
        this.tableWordList = tableWordList;
    }

    /**
     * 获取字段
     * 
     * @return
     */
    public List<FieldView> getFieldViewList() {
        // Returns null rather than an empty list when no configs are set, so callers must check
        // for null; otherwise there is one FieldView per config, in the same order.
        if (fieldViewConfigList == null) {
            return null;
        }
        List<FieldView> fvl = new ArrayList<FieldView>();
        for (FieldViewConfig fvc : fieldViewConfigList) {
            fvl.add(fvc.getFieldView());
        }
        return fvl;
    }

    /**
     * 获取字段簇
     * 
     * @return
     */
    public List<FieldCluster> getFieldClusterList() {
        if (fieldClusterConfigList == null) {
            return null;
        }
        List<FieldCluster> fvl = new ArrayList<FieldCluster>();
        for (FieldClusterConfig fvc : fieldClusterConfigList) {
            fvl.add(fvc.getFieldCluster());
        }
        return fvl;
    }

    /**
     * 获取显示字段
     * 
     * @return
     */
    public FieldView[] getDisplayFields() {
        // A null config list gives null; a non-null but empty list gives an empty array.
        if (fieldViewConfigList == null) {
            return null;
        }
        List<FieldView> fvl = new ArrayList<FieldView>();
        for (FieldViewConfig fvc : fieldViewConfigList) {
            if (fvc.isDisplayField()) {
                fvl.add(fvc.getFieldView());
            }
        }
        // 之前没有设置，则取字段全部
        if (fvl.isEmpty()) {
            fvl = getFieldViewList();
        }
        return fvl.toArray(new FieldView[fvl.size()]);
    }

    /**
     * Joins the word names with commas in list order, e.g. words "a" and "b" give "a,b"; null or
     * empty lists give null, not "".
     */
    public String getTableWordNames() {
        if (tableWordList == null || tableWordList.isEmpty()) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        for (TableWord tw : tableWordList) {
            if (buf.length() > 0) {
                buf.append(",");
            }
            buf.append(tw.getName());
        }
        return buf.toString();
    }

    @Override
    public Object deepClone() {
        // Each non-null list is rebuilt with deepClone of every element, so the copy shares no
        // list or element with this object. Null lists stay null in the copy.
        TableViewConfig tv = new TableViewConfig();
        tv.setTableName(tableName);
        if (fieldViewConfigList != null) {
            List<FieldViewConfig> cloneFieldList = new ArrayList<FieldViewConfig>();
            for (FieldViewConfig fvc : fieldViewConfigList) {
                cloneFieldList.add((FieldViewConfig) fvc.deepClone());
            }
            tv.setFieldViewConfigList(cloneFieldList);
        }
        if (fieldClusterConfigList != null) {
            List<FieldClusterConfig> cloneFieldClusterList = new ArrayList<FieldClusterConfig>();
            for (FieldClusterConfig fc : fieldClusterConfigList) {
                cloneFieldClusterList.add((FieldClusterConfig) fc.deepClone());
            }
            tv.setFieldClusterConfigList(cloneFieldClusterList);
        }
        if (tableWordList != null) {
            List<TableWord> cloneTableWordList = new ArrayList<TableWord>();
            for (TableWord tw : tableWordList) {
                cloneTableWordList.add((TableWord) tw.deepClone());
            }
            tv.setTableWordList(cloneTableWordList);
        }
        return tv;
    }

    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Reads and drops the version byte that writeExternal writes as 1; it must be consumed
        // before the objects to keep the stream aligned.
        in.readByte();
        tableName = (String) in.readObject();
        fieldViewConfigList = (List<FieldViewConfig>) in.readObject();
        fieldClusterConfigList = (List<FieldClusterConfig>) in.readObject();
        tableWordList = (List<TableWord>) in.readObject();
        // The table name read above is pushed into each cluster config, as the JSON constructor
        // also does.
        if (fieldClusterConfigList != null) {
            for (FieldClusterConfig fcc : fieldClusterConfigList) {
                fcc.setTableName(tableName);
            }
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order here must match the read order in readExternal exactly.
        out.writeByte(1);
        out.writeObject(tableName);
        out.writeObject(fieldViewConfigList);
        out.writeObject(fieldClusterConfigList);
        out.writeObject(tableWordList);
    }

    /**
     * A null argument leaves every field null. Each list is parsed in its own try block, so a
     * missing key (org.json getJSONArray throws JSONException) or a bad element only affects that
     * list. The list stays null or keeps the elements added before the failure, and the other
     * lists still load.
     */
    public TableViewConfig(JSONObject jo) {
        if (jo == null) {
            return;
        }
        // tableName is read first because the cluster loop below copies it into each cluster
        // config.
        tableName = this.getString(jo, KEY_TABLE_NAME);

        JSONArray ja;
        try {
            ja = jo.getJSONArray(KEY_FIELD_VIEW_CONFIG_LIST);
            if (ja != null) {
                fieldViewConfigList = new ArrayList<FieldViewConfig>();
                for (int i = 0; i < ja.length(); i++) {
                    fieldViewConfigList.add(new FieldViewConfig(getJSONObject(ja.get(i))));
                }
            }
        } catch (Exception ex) {
        }
        try {
            ja = jo.getJSONArray(KEY_FIELD_CLUSTER_CONFIG_LIST);
            if (ja != null) {
                fieldClusterConfigList = new ArrayList<FieldClusterConfig>();
                for (int i = 0; i < ja.length(); i++) {
                    FieldClusterConfig fcc = new FieldClusterConfig(getJSONObject(ja.get(i)));
                    fcc.setTableName(tableName);
                    fieldClusterConfigList.add(fcc);
                }
            }
        } catch (Exception ex) {
        }
        try {
            ja = jo.getJSONArray(KEY_TABLE_WORD_LIST);
            if (ja != null) {
                tableWordList = new ArrayList<TableWord>();
                for (int i = 0; i < ja.length(); i++) {
                    tableWordList.add(new TableWord(getJSONObject(ja.get(i))));
                }
            }
        } catch (Exception ex) {
        }

    }

    public String toJSONString() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put(KEY_TABLE_NAME, tableName);
        // Lists go through the inherited setList helper under the same keys the constructor reads.
        setList(jo, KEY_FIELD_VIEW_CONFIG_LIST, fieldViewConfigList);
        setList(jo, KEY_FIELD_CLUSTER_CONFIG_LIST, fieldClusterConfigList);
        setList(jo, KEY_TABLE_WORD_LIST, tableWordList);
        return jo.toString();
    }

}
