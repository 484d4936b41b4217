/*
 * PseudoField holds one pseudo column's properties (name, alias, enum, list, exp, bits, bitsAlias)
 * and converts them to and from other forms: a definition Record, Java externalization, and JSON.
 * Externalization writes and reads all seven properties, while the Record and the JSON string
 * carry only the first six. The owning PseudoTable link is set separately through a
 * package-private setter and is not serialized, cloned or read from JSON.
 */
package com.quatafen.dm.query.metadata;

import com.quatafen.common.ICloneable;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.dm.query.utils.JsonUtils;
import com.quatafen.pseudo.PseudoColumn;
import com.quatafen.util.Variant;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 伪字段
 */
public class PseudoField extends PseudoColumn implements IJSONObject, ICloneable, Externalizable {

    // 关联虚表
    private PseudoTable pseudoTable;

    /**
     * Externalizable needs a public no-argument constructor, and readExternal fills the properties
     * after construction.
     */
    public PseudoField() {

    }


    /**
     * Sets every property through the inherited setters and is used by deepClone.
     */
    public PseudoField(String name, Sequence alias, String _enum, Sequence list, String exp, Sequence bits, Sequence bitsAlias) {
        this.setName(name);
        this.setAlias(alias);
        this.set_enum(_enum);
        this.setList(list);
        this.setExp(exp);
        this.setBits(bits);
        this.setBitsAlias(bitsAlias);
    }

    /**
     * Takes property values from any PseudoColumn, leaving pseudoTable null.
     */
    public PseudoField(PseudoColumn pc) {
        this.setName(pc.getName());
        this.setAlias(pc.getAlias());
        this.set_enum(pc.get_enum());
        this.setList(pc.getList());
        this.setExp(pc.getExp());
        this.setBits(pc.getBits());
        this.setBitsAlias(pc.getBitsAlias());
    }

    /**
     * 返回字段定义
     *
     * @param isExport 是否导出
     */
    public Record getDefineRecord(boolean isExport) {
        // The field named "enum" holds get_enum(), and the field order here is the order of the
        // values array.
        Record rec = new Record(new DataStruct(new String[]{"name", "alias", "enum", "list", "exp", "bits"}),
                new Object[]{getName(), getAlias(), get_enum(), getList(), getExp(), getBits()});
        return rec;
    }

    /**
     * A deserialized or cloned field keeps a null table until this is called again.
     */
    void setPseudoTable(PseudoTable pt) {
        pseudoTable = pt;
    }

    /**
     * 返回所属的虚表
     */
    public PseudoTable getPseudoTable() {
        return pseudoTable;
    }

    /**
     * 校验
     */
    public boolean prepare(List<ErrorData> result, Context ctx) {
        // Adds nothing to result and returns true whatever the context.
        return true;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // The version byte is followed by seven objects in a fixed order, and readExternal depends
        // on that exact order.
        out.writeByte(1); //版本
        out.writeObject(getName());
        out.writeObject(getAlias());
        out.writeObject(get_enum());
        out.writeObject(getList());
        out.writeObject(getExp());
        out.writeObject(getBits());
        out.writeObject(getBitsAlias());
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version value is read and ignored, and each cast assumes the writeExternal order, so
        // a reordered stream fails with ClassCastException.
        in.readByte(); //版本
        setName((String) in.readObject());
        setAlias((Sequence) in.readObject());
        this.set_enum((String) in.readObject());
        setList((Sequence) in.readObject());
        this.setExp((String) in.readObject());
        this.setBits((Sequence) in.readObject());
        this.setBitsAlias((Sequence) in.readObject());
    }

    @Override
    public Object deepClone() {
        return new PseudoField(getName(), getAlias(), get_enum(), getList(), getExp(), getBits(), getBitsAlias());
    }

    @Override
    public String toJsonString() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("name", this.getName());
        Sequence alias = this.getAlias();
        if (alias != null) {
            // If alias cannot be converted, the key is left out and no error is raised; org.json's
            // put with a null value also leaves a key such as name, enum or exp absent.
            try {
                jo.put("alias", JsonUtils.toJSONArray(alias));
            } catch (JSONException ex) {
            }
        }
        jo.put("enum", this.get_enum());

        //list
        Sequence list = this.getList();
        if (list != null) {
            try {
                jo.put("list", JsonUtils.toJSONArray(list));
            } catch (JSONException ex) {
            }
        }

        //exp
        jo.put("exp", this.getExp());

        //bits
        Sequence bits = this.getBits();
        if (bits != null) {
            try {
                jo.put("bits", JsonUtils.toJSONArray(bits));
            } catch (JSONException ex) {

            }
        }
        return jo.toString();
    }

    @Override
    public void setParamsFromJson(String json) {
        // Invalid text is rejected before parsing, and the raw text is appended to the localized
        // message.
        if (!StringUtils.isValidString(json)) {
            MessageManager mm = ParseMessage.get();
            throw new RQException(mm.getMessage("config.invalidJSON") + json);
        }
        JSONObject jo = null;
        try {
            jo = new JSONObject(json);
        } catch (JSONException ex) {
            MessageManager mm = ParseMessage.get();
            throw new RQException(mm.getMessage("config.invalidJSON") + json, ex);
        }
        setParamsFromJson(jo);
    }

    @Override
    public void setParamsFromJson(JSONObject jo) {
        // A null object leaves every property unchanged.
        if (jo == null) return;
        // name is set before the arrays, and the arrays are handled in their own try blocks, so a
        // missing alias does not stop enum, list, exp or bits from loading.
        this.setName(JsonUtils.getString(jo, "name"));
        try {
            //处理alias
            JSONArray ja = jo.getJSONArray("alias");
            if (ja != null) {
                Sequence seq = new Sequence();
                for (int i = 0; i < ja.length(); i++) {
                    Object tmp = ja.get(i);
                    // String entries become typed values through Variant.parse, and if parsing
                    // throws, the original string is kept.
                    if (tmp != null && tmp instanceof String) {
                        try {
                            tmp = Variant.parse((String) tmp);
                        } catch (Exception ex) {

                        }
                    }
                    seq.add(tmp);
                }
                this.setAlias(seq);
            }
        } catch (JSONException ex) {

        } catch (Exception ex) {
            throw new RQException(ex.getMessage(), ex);
        }

        //enum
        this.set_enum(JsonUtils.getString(jo, "enum"));

        //list
        try {
            JSONArray ja = jo.getJSONArray("list");
            if (ja != null) {
                Sequence seq = new Sequence();
                for (int i = 0; i < ja.length(); i++) {
                    // Unlike alias, list entries are stored as the JSON parser returned them, with
                    // no Variant parsing.
                    seq.add(ja.get(i));
                }
                this.setList(seq);
            }
        } catch (JSONException ex) {

        } catch (Exception ex) {
            throw new RQException(ex.getMessage(), ex);
        }

        //exp
        this.setExp(JsonUtils.getString(jo, "exp"));

        //bits
        try {
            // bits follows the same missing-key rule as list, and bitsAlias is never read from
            // JSON.
            JSONArray ja = jo.getJSONArray("bits");
            if (ja != null) {
                Sequence seq = new Sequence();
                for (int i = 0; i < ja.length(); i++) {
                    seq.add(ja.get(i));
                }
                this.setBits(seq);
            }
        } catch (JSONException ex) {

        } catch (Exception ex) {
            throw new RQException(ex.getMessage(), ex);
        }
    }
}
