/*
 * Column view shared by Field and ForeignKey, letting callers treat a field and a key alike.
 */
package com.quatafen.nlq.metadata;

public interface IField extends IRefField {
	public String getName();

	public Table getTable();

	public Field getDim();

	public boolean isEquals(String fieldName);

	public boolean isPrimary();

	public boolean isRefField();

	public boolean isJoined();

	public boolean isAggrField();

}
