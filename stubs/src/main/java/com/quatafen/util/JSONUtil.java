// Stand-in for the missing calculation engine: JSON text to engine values (Table, Record, Sequence) and back.
package com.quatafen.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

public class JSONUtil {
	/**
	 * Parses chars[start..end] (end inclusive): an array of objects gives a Table, an object a Record,
	 * another array a Sequence, and a scalar its value.
	 */
	public static Object parseJSON(char[] chars, int start, int end, String opt) {
		String text = new String(chars, start, end - start + 1);
		try {
			return toValue(new JSONTokener(text).nextValue());
		} catch (JSONException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	private static Object toValue(Object o) {
		if (o == null || o == JSONObject.NULL) {
			return null;
		}
		if (o instanceof JSONObject) {
			JSONObject jo = (JSONObject) o;
			ArrayList<String> names = new ArrayList<String>();
			Iterator<String> it = jo.keys();
			while (it.hasNext()) {
				names.add(it.next());
			}
			String[] fields = names.toArray(new String[names.size()]);
			Object[] vals = new Object[fields.length];
			for (int i = 0; i < fields.length; i++) {
				vals[i] = toValue(jo.opt(fields[i]));
			}
			return new Record(new DataStruct(fields), vals);
		}
		if (o instanceof JSONArray) {
			JSONArray ja = (JSONArray) o;
			int n = ja.length();
			Object[] vals = new Object[n];
			boolean allRecords = n > 0;
			for (int i = 0; i < n; i++) {
				vals[i] = toValue(ja.opt(i));
				if (!(vals[i] instanceof BaseRecord)) {
					allRecords = false;
				}
			}
			if (allRecords) {
				ArrayList<String> names = new ArrayList<String>();
				for (Object v : vals) {
					for (String f : ((BaseRecord) v).getFieldNames()) {
						if (!names.contains(f)) {
							names.add(f);
						}
					}
				}
				String[] fields = names.toArray(new String[names.size()]);
				Table table = new Table(fields, n);
				for (Object v : vals) {
					BaseRecord r = (BaseRecord) v;
					Object[] row = new Object[fields.length];
					for (int f = 0; f < fields.length; f++) {
						int idx = r.getFieldIndex(fields[f]);
						row[f] = idx < 0 ? null : r.getNormalFieldValue(idx);
					}
					table.newLast(row);
				}
				return table;
			}
			Sequence seq = new Sequence(n);
			for (Object v : vals) {
				seq.add(v);
			}
			return seq;
		}
		if (o instanceof BigInteger) {
			return new BigDecimal((BigInteger) o);
		}
		return o;
	}

	/** JSON text of a value; a Table or Sequence becomes an array, a record an object. */
	public static String toJSON(Object value) {
		Object o = toJSONValue(value);
		if (o instanceof JSONArray) {
			return ((JSONArray) o).toString();
		}
		if (o instanceof JSONObject) {
			return ((JSONObject) o).toString();
		}
		return JSONObject.valueToString(o);
	}

	private static Object toJSONValue(Object v) {
		if (v == null) {
			return JSONObject.NULL;
		}
		if (v instanceof BaseRecord) {
			BaseRecord r = (BaseRecord) v;
			JSONObject jo = new JSONObject();
			String[] names = r.getFieldNames();
			for (int i = 0; i < names.length; i++) {
				jo.put(names[i], toJSONValue(r.getNormalFieldValue(i)));
			}
			return jo;
		}
		if (v instanceof Sequence) {
			Sequence seq = (Sequence) v;
			JSONArray ja = new JSONArray();
			for (int i = 1, n = seq.length(); i <= n; i++) {
				ja.put(toJSONValue(seq.getMem(i)));
			}
			return ja;
		}
		if (v instanceof Date) {
			return Variant.toString(v);
		}
		return v;
	}
}
