package com.quatafen.dm.table;

import com.quatafen.util.Variant;

import java.io.IOException;

/**
 * The class represents the elements in a column, i.e. all basic data types and
 * list value types
 *
 */
public class DMBGObject {
	public int index = 0; // block
	public int index2 = 0; // position
	public Object objData = null; // data

	/**
	 * Load a sub element value from the column
	 * 
	 * @param column
	 *            Column area storing the element
	 * @return A sub element in the column
	 */
	public DMBGObject load(DMBGColumn column) {

		return null;
	}

	/**
	 * Save this element to a column area
	 * 
	 * @param column
	 *            Column area storing the element
	 */
	public void save(DMBGColumn column) {
	}

	/**
	 * Read the element from the reader (block + offset + data)
	 * 
	 * @param reader
	 * @throws IOException
	 * @throws Exception
	 */
	public void load(DMDataColReader reader) throws IOException, Exception {
		// The read order (index, index2, data) must match save(DMDataColWriter).
		index = ((Integer) reader.next()).intValue(); // Block where data is located
		index2 = ((Integer) reader.next()).intValue(); // Offset of data area
		objData = reader.next();
	}

	/**
	 * Each element takes three records in the column, so n elements make 3n records.
	 */
	public void save(DMDataColWriter writer) throws IOException {
		writer.addObject(Integer.valueOf(index)); // Block where data is located
		writer.addObject(Integer.valueOf(index2)); // Offset of data area
		writer.addObject(objData);
	}

	/**
	 * Compare the element with another element by index, then by data
	 * 
	 * @param obj
	 *            DMBGObject
	 * @return 1 or 0 or -1
	 */
	public int compare(DMBGObject obj) {
		// Ties on block and offset fall back to Variant.compare on the data, so 0 means the same
		// position and equal data.
		if (index > obj.index) {
			return 1;
		} else if (index < obj.index) {
			return -1;
		} else {
			if (index2 > obj.index2) {
				return 1;
			} else if (index2 < obj.index2) {
				return -1;
			} else {
				return Variant.compare(objData, obj.objData);
			}
		}
	}

	/**
	 * Compare the index relationship between the element and a another element
	 * 
	 * @param obj
	 *            DMBGObject
	 * @return 1 or 0 or -1
	 */
	public int compareIndex(DMBGObject obj) {
		// Same as compare but ignores objData, so different data at one position compares as 0.
		if (index > obj.index) {
			return 1;
		} else if (index < obj.index) {
			return -1;
		} else {
			if (index2 > obj.index2) {
				return 1;
			} else if (index2 < obj.index2) {
				return -1;
			} else {
				return 0;
			}
		}
	}
}
