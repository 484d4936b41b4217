/*
 * Abstract base for parsed words. It holds a name plus the field and table sets that subclasses
 * narrow, and supplies name-based comparison, externalization and JSON name storage. Equality and
 * ordering both go through Lexicon.collate on names, and a Word can be compared with another Word
 * or with a plain String.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.ICloneable;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Word extends IJSONObject implements Comparable<Object>, ICloneable, Externalizable {
    private static final long serialVersionUID = 1L;
    protected String name;
    protected FieldView[] fieldSet;
    protected Table[] tableSet;
    private static final String JSON_NAME = "name"; //$NON-NLS-1$
    //词的位置样式
    //Positioned style of the word	
    public static final int PS_LEFT = 1;
    public static final int PS_RIGHT = 2;
    public static final int PS_NONE = 4;

    public Word() {
    }

    public Word(String word) {
        this.name = word;
    }

    public abstract String getWordType();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Because compareTo casts a non-Word to String, passing any other kind of object throws
     * ClassCastException.
     */
    public boolean equals(Object obj) {
        return compareTo(obj) == 0;
    }

    public int compareTo(Object obj) {
        String name2;
        if (obj instanceof Word) {
            name2 = ((Word) obj).name;
        } else {
            name2 = (String) obj;
        }
        return Lexicon.collate(name, name2);
    }

    protected void cloneWord(Word word) {
        word.setName(name);
    }

    /**
     * 读外部数据
     * Read external data
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The leading byte is written as 1 by writeExternal and is read and ignored here. The two
        // methods must keep the same field order.
        in.readByte();
        this.name = (String) in.readObject();
    }

    /**
     * 写外部数据
     * Write external data
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(1);
        out.writeObject(this.name);
    }

    /**
     * 设置json对象
     * Set the json object
     *
     * @param json
     */
    public void setJSONObject(JSONObject json) {
        // A null JSON object leaves the name unchanged.
        if (json == null) {
            return;
        }
        this.name = getString(json, JSON_NAME);
    }

    /**
     * 把自身信息写入json对象中
     * Write the self-information into the json object
     *
     * @param json
     *            JSONObject
     */
    public void putJSONString(JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }
        json.put(JSON_NAME, this.name);
    }

    protected void prepare(LogicMetaData metaData) {
    }

    protected FieldView[] getFieldSet() {
        return this.fieldSet;
    }

    protected void setFieldSet(FieldView[] fieldSet) {
        this.fieldSet = fieldSet;
    }

    protected Table[] getTableSet() {
        return this.tableSet;
    }

    protected void setTableSet(Table[] tables) {
        this.tableSet = tables;
    }
   
    /**
     * The base class returns null for both the table and the field cluster.
     */
    public Table getTable() {
        return null;
    }

    
    public FieldCluster getFieldCluster() {
        return null;
    }
}
