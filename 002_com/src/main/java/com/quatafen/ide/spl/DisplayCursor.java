/*
 * Stands in for a cursor by keeping only its display text. It yields no data through get or
 * skipOver, and peek reads rows from the active sheet instead. Externalization writes a version
 * byte and then the text, and reading skips that byte.
 */
package com.quatafen.ide.spl;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/***
 * 只保存游标显示文本的游标，peek时从当前网格取数据
 *
 */
public class DisplayCursor extends ICursor implements Externalizable {
	private static final long serialVersionUID = -223707016871402274L;
	private String dispStr = null;
	
	/**
	 * No-argument constructor needed to rebuild the object before readExternal fills in the text.
	 */
	public DisplayCursor(){
		
	}

	public DisplayCursor(ICursor cursor) {
		if (cursor != null) {
			dispStr = cursor.toString();
		}
	}

	public void setDispStr(String dispStr) {
		this.dispStr = dispStr;
	}

	public String getDispStr() {
		return dispStr;
	}

	@Override
	protected Sequence get(int n) {
		return null;
	}

	@Override
	protected long skipOver(long n) {
		return 0;
	}

	@Override
	public synchronized Sequence peek(int n) {
		// Returns null unless the application's current sheet is a SheetSplEE.
		if (GVSplEE.appSheet != null
				&& GVSplEE.appSheet instanceof SheetSplEE) {
			SheetSplEE sheet = (SheetSplEE) GVSplEE.appSheet;
			return sheet.peek(n);
		}
		return null;
	}

	public String toString() {
		return dispStr;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);// version
		out.writeObject(dispStr);

	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		in.readByte();// version
		dispStr = (String) in.readObject();
	}
}
