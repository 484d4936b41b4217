// Stand-in for the missing IDE framework: the list of the IDE's data sources, filled from the databases of the application configuration.
package com.quatafen.ide.common;

import com.quatafen.common.DBConfig;

import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;

public class DataSourceListModel extends DefaultListModel<DataSource> {
	private static final long serialVersionUID = 1L;

	public DataSourceListModel() {
		if (GV.config != null) {
			List<DBConfig> dbs = GV.config.getDBList();
			if (dbs != null) {
				for (DBConfig db : dbs) {
					addElement(new DataSource(db));
				}
			}
		}
	}

	public DataSource getDataSource(int i) {
		return get(i);
	}

	/**
	 * The data source of the name, or null.
	 */
	public DataSource getDataSource(String name) {
		if (name == null) {
			return null;
		}
		for (int i = 0; i < size(); i++) {
			DataSource ds = get(i);
			if (name.equals(ds.getName())) {
				return ds;
			}
		}
		return null;
	}

	public Vector<String> listNames() {
		Vector<String> names = new Vector<String>();
		for (int i = 0; i < size(); i++) {
			names.add(get(i).getName());
		}
		return names;
	}
}
