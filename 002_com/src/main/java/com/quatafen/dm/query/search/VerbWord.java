/*
 * Defines a verb keyword tied to field clusters and a position style. Only the cluster ID list and
 * the style are cloned, externalized and written to JSON. The cluster objects themselves must be
 * set through setFieldClusterList before prepare, which flattens their fields into the word's
 * sorted field set and its table set.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.metadata.LogicMetaData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerbWord extends Word {
    private static final long serialVersionUID = 1L;

    /**
     * Not carried by deepClone, externalization or JSON, so it stays null on any copy until it is
     * set.
     */
    private List<FieldCluster> fieldClusterList;
    private int positionStyle;
    private List<String> fieldClusterIDList;

    public VerbWord() {
        super();
    }

    public VerbWord(String name) {
        super(name);
    }

    @Override
    public String getWordType() {
        return "动词";
    }

    public int getPositionStyle() {
        return this.positionStyle;
    }

    public void setPositionStyle(int ps) {
        this.positionStyle = ps;
    }

    public List<FieldCluster> getFieldClusterList() {
        return fieldClusterList;
    }

    public void setFieldClusterList(List<FieldCluster> fieldClusterList) {
        this.fieldClusterList = fieldClusterList;
    }

    public List<String> getFieldClusterIDList() {
        return fieldClusterIDList;
    }

    public void setFieldClusterIDList(List<String> fieldClusterIDList) {
        this.fieldClusterIDList = fieldClusterIDList;
    }

    public Object deepClone() {
        VerbWord word = new VerbWord();
        super.cloneWord(word);
        word.setPositionStyle(this.positionStyle);
        // The ID list is copied into a new ArrayList so the clone and the source can change their
        // lists separately; a null list stays null.
        if (this.fieldClusterIDList != null) {
            List<String> cloneFieldClusterIDs = new ArrayList<String>();
            cloneFieldClusterIDs.addAll(this.fieldClusterIDList);
            word.setFieldClusterIDList(cloneFieldClusterIDs);
        }
        return word;
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        in.readByte(); //Version
        positionStyle = in.readInt();
        // Reads the list back as a plain object written by writeObject, so the order here must
        // match writeExternal: style first, then the list.
        fieldClusterIDList = (List<String>) in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeByte(1); //Version
        out.writeInt(positionStyle);
        out.writeObject(fieldClusterIDList);
    }

    //////////////////////////////JSON///////////////////////////////////////////////////

    private static final String PS_KEY = "ps";
    private static final String FIELD_CLUSTER_ID_LIST_KEY = "fieldClusterIDList";

    public VerbWord(JSONObject jo) {
        if (jo == null) return;
        super.setJSONObject(jo);
        positionStyle = getInt(jo, PS_KEY);
        try {
            // getJSONArray throws when the key is absent or not an array, and the catch then
            // leaves fieldClusterIDList null.
            JSONArray ja = jo.getJSONArray(FIELD_CLUSTER_ID_LIST_KEY);
            if (ja != null) {
                fieldClusterIDList = new ArrayList<String>();
                for (int i = 0; i < ja.length(); i++) {
                    fieldClusterIDList.add(ja.getString(i));
                }
            }
        } catch (Exception ex) {
            // the list is optional in the JSON
        }
    }

    public String toJSONString() throws JSONException {
        JSONObject jo = new JSONObject();
        super.putJSONString(jo);
        jo.put(PS_KEY, positionStyle);
        setList(jo, FIELD_CLUSTER_ID_LIST_KEY, fieldClusterIDList);
        return jo.toString();
    }

    protected void prepare(LogicMetaData lmd) {
        // A clone or a word read back carries only the cluster IDs; as with ClusterWord, the
        // caller sets the clusters, and until then the word is tied to no field.
        if (fieldClusterList == null) {
            return;
        }
        // Fields of each cluster are appended in list order, so a field shared by two clusters
        // appears twice before sorting, and an empty cluster list gives an empty input.
        ArrayList<FieldView> fieldList = new ArrayList<FieldView>(32);
        for (FieldCluster cluster : fieldClusterList) {
            fieldList.addAll(cluster.getFieldList());
        }

        fieldSet = Analyzer.sort(fieldList);
        // Depends on the sorted fieldSet, so it must run after the line above.
        tableSet = Analyzer.getTableSet(fieldSet);
    }
}
