/*
 * Abstract contract for a named service that Connection looks up by name. It checks logins through
 * isUserExist and check, and answers metadata lookups, which receive the request value and the
 * user through serviceResult.
 */
package com.ralbetix.dql.server;

import com.quatafen.dm.Table;
import com.quatafen.dm.query.metadata.Visibility;

public abstract class Service {
	public abstract String getServiceName();

	public abstract Visibility getVisibility(String view);
	
	public abstract boolean isUserExist(String user);
	
	/**
	 * Both binary logins and every serialized request that needs a login are checked with this
	 * method.
	 */
	public abstract boolean check(String user, String pwd);
	
	public abstract String getDQLFieldsAttr(String tableName, String user);
	
	public abstract String getMetaDataJSON(String user)throws Exception;
	
	public abstract Table listMetaData(String table, String user);
	
	public abstract Table getTables(Object value, String user);
 
	public abstract Table getColumns(Object value, String user);

	public abstract Table getPrimaryKeys(Object value, String user);

	public abstract Table getExportedKeys(Object value, String user);

	public abstract Table getImportedKeys(Object value, String user);

	public abstract void stopFrequenceWriter();
}
