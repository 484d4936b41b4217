/*
 * A list of alias fields that is searched by name, ignoring case, through the inherited lookup,
 * with each field's name as its key.
 */
package com.quatafen.dm.query.metadata;

public class AliasFieldList extends IList<AliasField> {
	private static final long serialVersionUID = 1L;

	public AliasFieldList() {
	}

	public AliasFieldList(int initialCapacity) {
		super(initialCapacity);
	}

	public String getObjectName(Field field) {
		return field.getName();
	}
	
	public AliasField getAliasField(int i) {
		return get(i);
	}
	
	public AliasField getAliasFieldByName(String name) {
		return getByName(name);
	}

	public Object deepClone() {
		AliasFieldList list = new AliasFieldList();
		for (int i = 0; i < size(); i++) {
			// The copy receives each element's own deepClone result, in the same order as this
			// list.
			list.add((AliasField) get(i).deepClone());
		}
		return list;
	}

	public String getObjectName(AliasField field) {
		return field.getName();
	}
}
