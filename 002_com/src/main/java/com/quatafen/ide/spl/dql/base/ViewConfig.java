/*
 * Externalizable holder of a file name and two View arrays, one for tables and one for dimensions.
 * getView picks the array by a type byte and looks up a view by name. Serialization writes a
 * leading byte, then the file name and both arrays in a fixed order that readExternal mirrors.
 */
package com.quatafen.ide.spl.dql.base;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ViewConfig implements Externalizable {
	private static final long serialVersionUID = 1L;
	String fileName;

	View[] tableViews;
	View[] dimViews;

	public ViewConfig() {
	}

	public ViewConfig(String fileName, View[] tableViews, View[] dimViews) {
		this.fileName = fileName;
		this.tableViews = tableViews;
		this.dimViews = dimViews;
	}

	/**
	 * Type 1 searches tableViews and type 2 searches dimViews; any other type, or a null name,
	 * returns null. The first view whose name equals the argument exactly is returned, so every
	 * stored view must have a non-null name.
	 */
	public View getView(String name, byte type) {
		if (name == null) {
			return null;
		}
		View[] views;
		switch (type) {
		case 1:
			views = tableViews;
			break;
		case 2:
			views = dimViews;
			break;
		default:
			return null;
		}
		if (views != null) {
			for (int i = 0; i < views.length; i++) {
				if (views[i].name.equals(name))
					return views[i];
			}
		}
		return null;
	}

	/**
	 * The leading byte is skipped, and the order must match writeExternal.
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		in.readByte();
		fileName = (String) in.readObject();
		tableViews = (View[]) in.readObject();
		dimViews = (View[]) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeObject(fileName);
		out.writeObject(tableViews);
		out.writeObject(dimViews);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public View[] getDimViews() {
		return dimViews;
	}

	public void setDimViews(View[] dimViews) {
		this.dimViews = dimViews;
	}

	public View[] getTableViews() {
		return tableViews;
	}

	public void setTableViews(View[] tableViews) {
		this.tableViews = tableViews;
	}

}
