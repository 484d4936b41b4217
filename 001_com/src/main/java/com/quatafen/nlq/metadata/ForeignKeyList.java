/*
 * Ordered list of ForeignKey objects found by IList's case-insensitive search on the key name;
 * deepClone builds new keys that carry names only, not resolved tables or fields.
 */
package com.quatafen.nlq.metadata;

public class ForeignKeyList extends IList<ForeignKey> {

	private static final long serialVersionUID = 1L;

	public ForeignKeyList() {
		super();
	}

	public ForeignKeyList(int initialCapacity) {
		super(initialCapacity);
	}

	public String getObjectName(ForeignKey fk) {
		return fk.getName();
	}

	public ForeignKey getForeignKey(int i) {
		return get(i);
	}

	public ForeignKey getForeignKeyByName(String name) {
		return getByName(name);
	}

	public Object deepClone() {
		ForeignKeyList list = new ForeignKeyList();
		for (int i = 0; i < size(); i++) {
			list.add((ForeignKey) get(i).deepClone());
		}
		return list;
	}

}
