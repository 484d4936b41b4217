/*
 * Defines a sort keyword whose state is a direction (ASC or DESC) and a flag for whether it takes
 * a numeric argument. It can be copied, serialized with Java externalization, and converted to and
 * from JSON. Each of these paths handles the two fields after the base Word data.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.metadata.LogicMetaData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class SortWord extends Word {
    private static final long serialVersionUID = 1L;

    public static final int ASC = 0;
    public static final int DESC = 1;

    private int order; //取值 ASC|DESC
    private boolean hasCountParam; //是否带数字参数

    public SortWord() {
        super();
    }

    @Override
    public String getWordType() {
        return "排序词";
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean hasCountParam() {
        return hasCountParam;
    }

    public void setCountParam(boolean hasCountParam) {
        this.hasCountParam = hasCountParam;
    }

    /**
     * Base fields go through cloneWord first, then the two sort fields are copied; both are
     * primitives, so nothing is shared with the source.
     */
    public Object deepClone() {
        SortWord word = new SortWord();
        super.cloneWord(word);
        word.setOrder(order);
        word.setCountParam(hasCountParam);
        return word;
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The version byte written by writeExternal is read and discarded; the fields that follow
        // must be read in the order they were written.
        in.readByte(); //Version
        order = in.readInt();
        hasCountParam = in.readBoolean();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeByte(1); //Version
        out.writeInt(order);
        out.writeBoolean(hasCountParam);
    }

    //////////////////////////////JSON///////////////////////////////////////////////////

    private static final String ORDER_KEY = "order";
    private static final String HAS_COUNT_PARAM_KEY = "hasCountParam";

    public SortWord(JSONObject jo) {
        // A null object leaves the defaults: order 0, which equals ASC, and no count parameter.
        if (jo == null) return;
        super.setJSONObject(jo);
        order = getInt(jo, ORDER_KEY);
        hasCountParam = getBoolean(jo, HAS_COUNT_PARAM_KEY);
    }

    public String toJSONString() throws JSONException {
        JSONObject jo = new JSONObject();
        super.putJSONString(jo);
        jo.put(ORDER_KEY, order);
        jo.put(HAS_COUNT_PARAM_KEY, hasCountParam);
        return jo.toString();
    }

    /**
     * Does nothing for any metadata.
     */
    protected void prepare(LogicMetaData lmd) {

    }
}
