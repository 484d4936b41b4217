package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Chooses pseudo tables and their fields to turn into tables, and what to do with a table whose
 * name the metadata already has.
 */
public class DialogSelectTable extends DialogTableField {
	private static final long serialVersionUID = 1L;

	private Map<String, String> titleMap = new LinkedHashMap<String, String>();

	/**
	 * @param tableFieldMap
	 *            the fields of each pseudo table
	 * @param existTables
	 *            names of the tables of the metadata
	 * @param titles
	 *            the pseudo tables, in the order shown
	 */
	public DialogSelectTable(LinkedHashMap<String, String[]> tableFieldMap, Vector<String> existTables,
			Vector<String> titles) {
		super(tableFieldMap, new String[] { GCDql.TITLE_PSEUDO_TABLE, GCDql.TITLE_FIELD_NAME },
				IdeDqlMessage.get().getMessage("dialogselecttable.title"), existTables);
		if (titles != null) {
			for (int i = 0; i < titles.size(); i++) {
				titleMap.put(titles.get(i), titles.get(i));
			}
		}
	}

	/**
	 * The name each pseudo table gets as a table; callers may change it.
	 */
	public Map<String, String> getTitleMap() {
		return titleMap;
	}
}
