/*
 * Externalizable state of one view: its name, type, selection and expansion flags, field names
 * with their display names and visibility flags, and whether it is a dimension table.
 * writeExternal and readExternal use the same fixed order, with a leading byte that the reader
 * skips. The position and size fields are transient and not written, so they read back as 0.
 */
package com.quatafen.ide.spl.dql.base;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class View implements Externalizable{
	private static final long serialVersionUID = -1447355755912436795L;
	public String name;

	public byte type;
	/**
	 * New views start selected as 1, expanded and visible.
	 */
	public byte selectedState = 1;
	public boolean isExpand = true;
	public boolean isVisible = true;
	public String[] fields;
	public String[] fieldDisps;
	public boolean[] fieldsVisible;
	public boolean isDimTable = false;
	public String dispName;
	/**
	 * Set only through setPosition and never serialized.
	 */
	transient int x;
	transient int y;
	transient int width;
	transient int height;

	public View() {
	}

	public View(String name, byte type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Exact, case-sensitive match. Returns -1 for a null name, null fields or no match.
	 */
	public int getFieldIndex(String fieldName) {
		if (fieldName == null || fields == null) {
			return -1;
		}
		for (int i = 0; i < fields.length; i++) {
			if (fieldName.equals(fields[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A null fieldsVisible means every field counts, so three fields give 3. Otherwise the true
	 * entries are counted over the length of fieldsVisible itself.
	 */
	public int getVisibleFieldCount() {
		if (fields == null)
			return 0;
		if (fieldsVisible == null)
			return fields.length;
		int count = 0;
		for (int i = 0; i < fieldsVisible.length; i++) {
			if (fieldsVisible[i]) {
				count++;
			}
		}
		return count;
	}

	public void setPosition(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	/**
	 * The copy shares the fields and fieldsVisible arrays with this view, so changing one view's
	 * array elements affects both. dispName, isVisible, isDimTable and fieldDisps are not copied
	 * and take their defaults.
	 */
	public Object clone() {
		View v = new View(name, type);
		v.selectedState = selectedState;
		v.isExpand = isExpand;
		v.fields = fields;
		v.fieldsVisible = fieldsVisible;
		return v;
	}

	/**
	 * The leading byte is read and discarded. The remaining reads must follow writeExternal's
	 * order exactly.
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		in.readByte();
		name = (String) in.readObject();
		dispName = (String) in.readObject();
		type = in.readByte();
		selectedState = in.readByte();
		isExpand = in.readBoolean();
		isVisible = in.readBoolean();
		isDimTable = in.readBoolean();
		fields = (String[]) in.readObject();
		fieldDisps = (String[]) in.readObject();
		fieldsVisible = (boolean[]) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Writes 1 as the leading byte, which readExternal skips.
		out.writeByte(1);
		out.writeObject(name);
		out.writeObject(dispName);
		out.writeByte(type);
		out.writeByte(selectedState);
		out.writeBoolean(isExpand);
		out.writeBoolean(isVisible);
		out.writeBoolean(isDimTable);
		out.writeObject(fields);
		out.writeObject(fieldDisps);
		out.writeObject(fieldsVisible);
	}

}
