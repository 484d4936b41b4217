/*
 * Wraps one object for drag and drop inside this JVM. It offers only objectFlavor and hands back
 * the same reference it was given.
 */
package com.quatafen.ide.dft;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * 拖放时传递的对象，如数据树上的节点
 *
 */
public class TransferableObject implements Transferable {
	/**
	 * 本JVM内传递的对象
	 */
	public static final DataFlavor objectFlavor = new DataFlavor(
			DataFlavor.javaJVMLocalObjectMimeType + ";class=java.lang.Object", "Object");

	/**
	 * May be null; it is returned as it is.
	 */
	private Object data;

	public TransferableObject(Object data) {
		this.data = data;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { objectFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return objectFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// Any other flavor throws UnsupportedFlavorException instead of returning null.
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return data;
	}
}
