/*
 * Word for text that matched nothing; it reports a fixed type label, and deepClone and
 * toJSONString throw RuntimeException on any call.
 */
package com.quatafen.dm.query.search;

import org.json.JSONException;

/**
 * 未知单词
 * 
 */
class UnknownWord extends Word {

    public UnknownWord() {
    }

    public UnknownWord(String name) {
        super(name);
    }

    public String getWordType() {
        return "字符串值";
    }

    public Object deepClone() {
        throw new RuntimeException();
    }

    public String toJSONString() throws JSONException {
        throw new RuntimeException();
    }
}
