/*
 * Name-indexed list of Field objects using IList's case-insensitive search on the field name;
 * deepClone clones each field, so the copy shares no Field instances.
 */
package com.quatafen.nlq.metadata;

public class FieldList extends IList<Field> {
	private static final long serialVersionUID = 1L;

	public FieldList() {
		super();
	}

	public FieldList(int initialCapacity) {
		super(initialCapacity);
	}

	public String getObjectName(Field field) {
		return field.getName();
	}

	public Field getField(int i) {
		return get(i);
	}

	public Field getFieldByName(String name) {
		return getByName(name);
	}

	public Object deepClone() {
		FieldList list = new FieldList();
		for (int i = 0; i < size(); i++) {
			list.add((Field) get(i).deepClone());
		}
		return list;
	}

}
