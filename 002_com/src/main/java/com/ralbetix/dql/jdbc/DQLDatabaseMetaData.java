/*
 * Answers JDBC metadata queries for a DQL connection, and every method and constructor first
 * writes a numbered tag through DQLUtil.log. Most capability and limit queries return fixed
 * literals, so changing what is reported means editing those literals. The table, column,
 * primary-key, imported-key and exported-key lookups first check that the connection exists and is
 * open. They then send their arguments as an Object array with a Request code to
 * connection.getData and wrap the returned Table in a DQLResultSet tagged with a byte code. The
 * other catalog lookups return DQLUtil.getEmptyResultSet() or a result set built from a byte code
 * alone.
 */
package com.ralbetix.dql.jdbc;

import com.ralbetix.dql.Request;
import com.ralbetix.jdbc.JDBCMessage;
import com.quatafen.common.Logger;
import com.quatafen.dm.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Holds the connection and the identity values given at construction; the setters at the end can
 * replace every one of them except the connection and productName.
 */
public class DQLDatabaseMetaData implements DatabaseMetaData {
	/**
	 * Assigned only in the six-argument constructor, so it stays null for the life of an instance
	 * made with the no-argument constructor; the connection-checked lookups then always throw
	 * SQLException, and getConnection returns null.
	 */
	private DQLConnection connection = null;
	/**
	 * Final with no setter, so getDatabaseProductName always returns this same literal.
	 */
	private final String productName = "ralbeTix";
	private String url;
	private String userName;
	private String driverName;
	/**
	 * Combined with driverMinorVersion by getDriverVersion; both are 0 until the constructor or a
	 * setter assigns them.
	 */
	private int driverMajorVersion;
	private int driverMinorVersion;

	/**
	 * Leaves url, userName and driverName null and both driver versions 0, so getDriverVersion
	 * reports "0.0" and every lookup that checks the connection throws.
	 */
	public DQLDatabaseMetaData() {
		DQLUtil.log("DQLDatabaseMetaData-1");
	}

	/**
	 * Stores each argument as given, with no null or range checks; con is kept by reference and
	 * handed back unchanged by getConnection. Nothing in the body throws, although SQLException is
	 * declared.
	 */
	public DQLDatabaseMetaData(DQLConnection con, String url, String userName, String driverName, int driverMajorVersion, int driverMinorVersion) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-2");
		this.connection = con;
		this.url = url;
		this.userName = userName;
		this.driverName = driverName;
		this.driverMajorVersion = driverMajorVersion;
		this.driverMinorVersion = driverMinorVersion;
	}

	@Override
	public boolean allProceduresAreCallable() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-3");
		// Fixed true, reported without any call to the server.
		return true;
	}

	@Override
	public boolean allTablesAreSelectable() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-4");
		return true;
	}

	@Override
	public String getURL() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-5");
		// Returns the stored url, which setUrl may have replaced after construction; it is null
		// when the no-argument constructor was used.
		return this.url;
	}

	@Override
	public String getUserName() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-6");
		// Returns the stored user name as given to the constructor or setUserName, possibly null.
		return this.userName;
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-7");
		// Besides returning false, logs a debug message built from the error.methodnotimpl key and
		// the method name, so the answer is a default rather than a value read from the server;
		// isWrapperFor, unwrap and getRowIdLifetime follow the same pattern.
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "isReadOnly()"));
		return false;
	}

	@Override
	public boolean nullsAreSortedHigh() throws SQLException {
		// Each of the four null-sorting answers is its own literal; changing one does not update
		// the others.
		DQLUtil.log("DQLDatabaseMetaData-8");
		return true;
	}

	@Override
	public boolean nullsAreSortedLow() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-9");
		return false;
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-10");
		return true;
	}

	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-11");
		return false;
	}

	@Override
	public String getDatabaseProductName() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-12");
		return this.productName;
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-13");
		// The literal "1.0" is separate from getDatabaseMajorVersion (1) and
		// getDatabaseMinorVersion (0); all three must be kept in step by hand.
		return "1.0";
	}

	@Override
	public String getDriverName() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-14");
		return this.driverName;
	}

	@Override
	public String getDriverVersion() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-15");
		// Builds the text through the two getters, so one call logs three tags; for major 2 and
		// minor 5 the result is "2.5". String.valueOf on an int never yields null, so the result
		// is "0.0" rather than null when the versions were never set.
		return String.valueOf(getDriverMajorVersion()) + "." + String.valueOf(getDriverMinorVersion());
	}

	@Override
	public int getDriverMajorVersion() {
		DQLUtil.log("DQLDatabaseMetaData-16");
		return this.driverMajorVersion;
	}

	@Override
	public int getDriverMinorVersion() {
		DQLUtil.log("DQLDatabaseMetaData-17");
		return this.driverMinorVersion;
	}

	@Override
	public boolean usesLocalFiles() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-18");
		return false;
	}

	@Override
	public boolean usesLocalFilePerTable() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-19");
		return true;
	}

	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-20");
		// The mixed-case answers are true and the upper-case and lower-case ones false, for both
		// plain and quoted identifiers.
		return true;
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-21");
		return false;
	}

	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-22");
		return false;
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-23");
		return true;
	}

	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-24");
		return true;
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-25");
		return false;
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-26");
		return false;
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-27");
		return true;
	}

	@Override
	public String getIdentifierQuoteString() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-28");
		// A single quote is reported as the identifier quote string, so tools that quote names
		// from this value wrap them in ' characters.
		return "'";
	}

	@Override
	public String getSQLKeywords() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-29");
		// Returns null rather than an empty string, as do the four function-list getters below, so
		// callers that split the result must test for null first.
		return null;
	}

	@Override
	public String getNumericFunctions() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-30");
		return null;
	}

	@Override
	public String getStringFunctions() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-31");
		return null;
	}

	@Override
	public String getSystemFunctions() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-32");
		return null;
	}

	@Override
	public String getTimeDateFunctions() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-33");
		return null;
	}

	@Override
	public String getSearchStringEscape() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-34");
		// The Java literal is a single backslash, which callers put before _ or % in the pattern
		// arguments of the catalog methods.
		return "\\";
	}

	@Override
	public String getExtraNameCharacters() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-35");
		// An empty string declares no characters beyond letters, digits and underscore as usable
		// in unquoted names.
		return "";
	}

	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-36");
		return false;
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-37");
		return false;
	}

	@Override
	public boolean supportsColumnAliasing() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-38");
		return false;
	}

	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-39");
		return true;
	}

	@Override
	public boolean supportsConvert() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-40");
		return false;
	}

	@Override
	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-41");
		// False for every pair of types, matching the no-argument supportsConvert.
		return false;
	}

	@Override
	public boolean supportsTableCorrelationNames() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-42");
		return false;
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-43");
		return false;
	}

	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-44");
		return false;
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-45");
		return false;
	}

	@Override
	public boolean supportsGroupBy() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-46");
		// Plain GROUP BY is reported as supported, while the unrelated and beyond-select variants
		// below return false.
		return true;
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-47");
		return false;
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-48");
		return false;
	}

	@Override
	public boolean supportsLikeEscapeClause() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-49");
		return false;
	}

	@Override
	public boolean supportsMultipleResultSets() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-50");
		return true;
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-51");
		return false;
	}

	@Override
	public boolean supportsNonNullableColumns() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-52");
		return false;
	}

	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-53");
		return false;
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-54");
		return false;
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-55");
		return false;
	}

	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-56");
		return false;
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-57");
		return false;
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-58");
		return false;
	}

	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-59");
		return false;
	}

	@Override
	public boolean supportsOuterJoins() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-60");
		// All three outer-join answers are false.
		return false;
	}

	@Override
	public boolean supportsFullOuterJoins() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-61");
		return false;
	}

	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-62");
		return false;
	}

	@Override
	public String getSchemaTerm() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-63");
		// Returns null instead of a term for schemas, and the procedure and catalog term getters
		// do the same, so display code must handle null.
		return null;
	}

	@Override
	public String getProcedureTerm() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-64");
		return null;
	}

	@Override
	public String getCatalogTerm() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-65");
		return null;
	}

	@Override
	public boolean isCatalogAtStart() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-66");
		return false;
	}

	@Override
	public String getCatalogSeparator() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-67");
		// The dot is returned regardless of the catalog-usage answers below, which are all false.
		return ".";
	}

	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-68");
		return false;
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-69");
		return false;
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-70");
		return false;
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-71");
		return false;
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-72");
		return false;
	}

	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-73");
		return false;
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-74");
		return false;
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-75");
		return false;
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-76");
		return false;
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-77");
		return false;
	}

	@Override
	public boolean supportsPositionedDelete() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-78");
		return false;
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-79");
		return false;
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-80");
		return false;
	}

	@Override
	public boolean supportsStoredProcedures() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-81");
		return true;
	}

	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-82");
		return false;
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-83");
		return false;
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-84");
		return false;
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-85");
		return false;
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-86");
		return false;
	}

	@Override
	public boolean supportsUnion() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-87");
		// Neither UNION nor UNION ALL is reported as supported.
		return false;
	}

	@Override
	public boolean supportsUnionAll() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-88");
		return false;
	}

	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-89");
		// All four open-across-commit and open-across-rollback answers are false, in line with
		// supportsTransactions returning false.
		return false;
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-90");
		return false;
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-91");
		return false;
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-92");
		return false;
	}

	@Override
	public int getMaxBinaryLiteralLength() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-93");
		// Zero, here and in every getMax* method, is the JDBC value for no limit or an unknown
		// limit, not a limit of zero.
		return 0;
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-94");
		return 0;
	}

	@Override
	public int getMaxColumnNameLength() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-95");
		return 0;
	}

	@Override
	public int getMaxColumnsInGroupBy() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-96");
		return 0;
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-97");
		return 0;
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-98");
		return 0;
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-99");
		return 0;
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-100");
		return 0;
	}

	@Override
	public int getMaxConnections() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-101");
		return 0;
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-102");
		return 0;
	}

	@Override
	public int getMaxIndexLength() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-103");
		return 0;
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-104");
		return 0;
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-105");
		return 0;
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-106");
		return 0;
	}

	@Override
	public int getMaxRowSize() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-107");
		return 0;
	}

	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-108");
		return false;
	}

	@Override
	public int getMaxStatementLength() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-109");
		return 0;
	}

	@Override
	public int getMaxStatements() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-110");
		return 0;
	}

	@Override
	public int getMaxTableNameLength() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-111");
		return 0;
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-112");
		return 0;
	}

	@Override
	public int getMaxUserNameLength() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-113");
		return 0;
	}

	@Override
	public int getDefaultTransactionIsolation() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-114");
		// 0 equals Connection.TRANSACTION_NONE, consistent with supportsTransactions returning
		// false.
		return 0;
	}

	@Override
	public boolean supportsTransactions() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-115");
		return false;
	}

	@Override
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-116");
		// False for every level passed in, including TRANSACTION_NONE.
		return false;
	}

	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-117");
		return false;
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-118");
		return false;
	}

	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-119");
		return false;
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-120");
		return false;
	}

	@Override
	public ResultSet getProcedures(final String catalog, final String schemaPattern, final String procedureNamePattern) throws SQLException {
		// The pattern is appended to the log tag, so a null pattern is logged as the text null.
		DQLUtil.log("DQLDatabaseMetaData-121-" + procedureNamePattern);
		// The null test runs first so isClosed is never called on a null connection; the same
		// guard precedes each lookup that calls connection.getData.
		if (this.connection == null || this.connection.isClosed()) {
			throw new SQLException("The connection is closed.");
		}
		// Nothing is fetched; the guard only makes a closed connection fail, while an open one
		// gets an empty result.
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public ResultSet getProcedureColumns(final String catalog, final String schemaPattern, final String procedureNamePattern, final String columnNamePattern)
			throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-122-" + procedureNamePattern + "-" + columnNamePattern);
		if (this.connection == null || this.connection.isClosed()) {
			throw new SQLException("The connection is closed.");
		}
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public ResultSet getTables(final String catalog, final String schemaPattern, final String tableNamePattern, final String[] types) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-123-" + tableNamePattern);
		if (this.connection == null || this.connection.isClosed()) {
			throw new SQLException("The connection is closed.");
		}
		// Catalog, schema pattern, table pattern and types are sent in this order for the
		// GET_TABLES request; the types array goes in as a single element, not spread into the
		// array.
		Object[] reqParams = new Object[] { catalog, schemaPattern, tableNamePattern, types };

		// Nothing here catches, so any exception from getData reaches the caller unchanged.
		Table t = this.connection.getData(Request.GET_TABLES, reqParams);
		// DQLResultSet takes a list of sources, so the single Table is wrapped in a one-element
		// list; the same constructor serves every server-backed lookup.
		ArrayList<Object> infos = new ArrayList<>();
		infos.add(t);
		// The byte 4 is passed through to DQLResultSet, which alone interprets it. The other
		// lookups pass 5 for columns, 10 for primary keys, 8 for imported keys, 9 for exported
		// keys and 7 for table types, so these codes must match what DQLResultSet expects.
		DQLResultSet lrs = new DQLResultSet((byte) 4, infos);
		return lrs;
	}

	@Override
	public ResultSet getSchemas() throws SQLException {
		// Neither this nor getCatalogs checks the connection, so both return a result set even
		// when the connection is null or closed.
		DQLUtil.log("DQLDatabaseMetaData-124");
		// Unlike the other metadata results, schemas and catalogs are built from the shared
		// com.ralbetix.jdbc.ResultSet class rather than DQLResultSet, and no connection check is
		// made.
		return new com.ralbetix.jdbc.ResultSet((byte) 3);
	}

	@Override
	public ResultSet getCatalogs() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-125");
		// Built from the shared result set class with code 6 and no server call.
		return new com.ralbetix.jdbc.ResultSet((byte) 6);
	}

	@Override
	public ResultSet getTableTypes() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-126");
		// Built from the byte code alone, with no Table list and no connection check.
		return new DQLResultSet((byte) 7);
	}

	@Override
	public ResultSet getColumns(final String catalog, final String schemaPattern, final String tableNamePattern, final String columnNamePattern) throws SQLException {
		// Follows the same flow as getTables, but the fourth value sent is the column pattern and
		// the result set is tagged with code 5.
		DQLUtil.log("DQLDatabaseMetaData-127-" + tableNamePattern + "-" + columnNamePattern);
		if (this.connection == null || this.connection.isClosed()) {
			throw new SQLException("The connection is closed.");
		}
		Object[] reqParams = new Object[] { catalog, schemaPattern, tableNamePattern, columnNamePattern };

		Table t = this.connection.getData(Request.GET_COLUMNS, reqParams);
		ArrayList<Object> infos = new ArrayList<>();
		infos.add(t);
		DQLResultSet lrs = new DQLResultSet((byte) 5, infos);
		return lrs;
	}

	@Override
	public ResultSet getColumnPrivileges(final String catalog, final String schemaPattern, final String tableNamePattern, final String columnNamePattern)
			throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-128");
		// Returns an empty result without checking the connection, so unlike getProcedures it does
		// not fail on a closed connection; the other empty-result lookups below behave the same
		// way.
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public ResultSet getTablePrivileges(final String catalog, final String schemaPattern, final String tableNamePattern) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-129");
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public ResultSet getBestRowIdentifier(final String catalog, final String schema, final String table, final int scope, final boolean nullable) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-130");
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public ResultSet getVersionColumns(final String catalog, final String schema, final String table) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-131");
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public ResultSet getPrimaryKeys(final String catalog, final String schema, final String table) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-132");
		if (this.connection == null || this.connection.isClosed()) {
			throw new SQLException("The connection is closed.");
		}
		// Only three values are sent, in catalog, schema, table order, because this request takes
		// no column or type filter.
		Object[] reqParams = new Object[] { catalog, schema, table };

		Table t = this.connection.getData(Request.GET_PRIMARY_KEYS, reqParams);
		ArrayList<Object> infos = new ArrayList<>();
		infos.add(t);
		DQLResultSet lrs = new DQLResultSet((byte) 10, infos);
		return lrs;
	}

	@Override
	public ResultSet getImportedKeys(final String catalog, final String schema, final String table) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-133");
		if (this.connection == null || this.connection.isClosed()) {
			throw new SQLException("The connection is closed.");
		}
		Object[] reqParams = new Object[] { catalog, schema, table };

		// Same guard and wrapping as getPrimaryKeys; only the Request code and the result code 8
		// differ.
		Table t = this.connection.getData(Request.GET_IMPORTED_KEYS, reqParams);
		ArrayList<Object> infos = new ArrayList<>();
		infos.add(t);
		DQLResultSet lrs = new DQLResultSet((byte) 8, infos);
		return lrs;
	}

	@Override
	public ResultSet getExportedKeys(final String catalog, final String schema, final String table) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-134");
		if (this.connection == null || this.connection.isClosed()) {
			throw new SQLException("The connection is closed.");
		}
		Object[] reqParams = new Object[] { catalog, schema, table };

		// Mirrors getImportedKeys with GET_EXPORTED_KEYS and result code 9.
		Table t = this.connection.getData(Request.GET_EXPORTED_KEYS, reqParams);
		ArrayList<Object> infos = new ArrayList<>();
		infos.add(t);
		DQLResultSet lrs = new DQLResultSet((byte) 9, infos);
		return lrs;
	}

	@Override
	public ResultSet getCrossReference(final String primaryCatalog, final String primarySchema, final String primaryTable, final String foreignCatalog,
			final String foreignSchema, final String foreignTable) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-135");
		// Returns an empty result without calling the server, even though imported and exported
		// keys are fetched from it.
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public ResultSet getTypeInfo() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-136");
		// An empty result means tools that map SQL types through this call find no rows.
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public ResultSet getIndexInfo(final String catalog, final String schema, final String table, final boolean unique, final boolean approximate)
			throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-137");
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public boolean supportsResultSetType(final int type) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-138");
		// Only forward-only is accepted: TYPE_FORWARD_ONLY gives true, while
		// TYPE_SCROLL_INSENSITIVE or TYPE_SCROLL_SENSITIVE gives false.
		return ResultSet.TYPE_FORWARD_ONLY == type;
	}

	@Override
	public boolean supportsResultSetConcurrency(final int type, final int concurrency) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-139");
		// Both values must match: forward-only with CONCUR_READ_ONLY gives true, and forward-only
		// with CONCUR_UPDATABLE gives false.
		return ResultSet.TYPE_FORWARD_ONLY == type && ResultSet.CONCUR_READ_ONLY == concurrency;
	}

	@Override
	public boolean ownUpdatesAreVisible(final int type) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-140");
		// This and every other visibility and detection answer below is false for any type
		// argument.
		return false;
	}

	@Override
	public boolean ownDeletesAreVisible(final int type) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-141");
		return false;
	}

	@Override
	public boolean ownInsertsAreVisible(final int type) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-142");
		return false;
	}

	@Override
	public boolean othersUpdatesAreVisible(final int type) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-143");
		return false;
	}

	@Override
	public boolean othersDeletesAreVisible(final int type) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-144");
		return false;
	}

	@Override
	public boolean othersInsertsAreVisible(final int type) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-145");
		return false;
	}

	@Override
	public boolean updatesAreDetected(final int type) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-146");
		return false;
	}

	@Override
	public boolean deletesAreDetected(final int type) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-147");
		return false;
	}

	@Override
	public boolean insertsAreDetected(final int type) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-148");
		return false;
	}

	@Override
	public boolean supportsBatchUpdates() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-149");
		return false;
	}

	@Override
	public ResultSet getUDTs(final String catalog, final String schemaPattern, final String tableNamePattern, final int[] types) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-150");
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public Connection getConnection() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-151");
		// Returns the connection given to the constructor by reference; it is null when the
		// no-argument constructor was used.
		return this.connection;
	}

	@Override
	public boolean supportsSavepoints() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-152");
		return false;
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-153");
		return false;
	}

	@Override
	public boolean supportsMultipleOpenResults() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-154");
		// Reports multiple open results as supported, in line with supportsMultipleResultSets.
		return true;
	}

	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-155");
		// Generated keys are not reported as supported, and generatedKeyAlwaysReturned below is
		// false as well.
		return false;
	}

	@Override
	public ResultSet getSuperTypes(final String catalog, final String schemaPattern, final String typeNamePattern) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-156");
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public ResultSet getSuperTables(final String catalog, final String schemaPattern, final String tableNamePattern) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-157");
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public ResultSet getAttributes(final String catalog, final String schemaPattern, final String typeNamePattern, final String attributeNamePattern)
			throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-158");
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public boolean supportsResultSetHoldability(final int holdability) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-159");
		// False for every holdability, including the CLOSE_CURSORS_AT_COMMIT value that
		// getResultSetHoldability reports.
		return false;
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-160");
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public int getDatabaseMajorVersion() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-161");
		return 1;
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-162");
		return 0;
	}

	@Override
	public int getJDBCMajorVersion() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-163");
		// Reports JDBC 8.0 as a literal; the value is not read from the java.sql classes at
		// runtime.
		return 8;
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-164");
		return 0;
	}

	@Override
	public int getSQLStateType() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-165");
		// sqlStateSQL tells callers that SQLState codes follow the SQL standard format.
		return DatabaseMetaData.sqlStateSQL;
	}

	@Override
	public boolean locatorsUpdateCopy() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-166");
		return false;
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-167");
		return false;
	}

	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-180");
		return false;
	}

	@Override
	public ResultSet getClientInfoProperties() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-181");
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public ResultSet getFunctions(final String catalog, final String schemaPattern, final String functionNamePattern) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-183");
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public ResultSet getFunctionColumns(final String catalog, final String schemaPattern, final String functionNamePattern, final String columnNamePattern)
			throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-182");
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-184");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getRowIdLifetime()"));
		// Returns null rather than a RowIdLifetime constant, so callers must test for null before
		// comparing with the enum values.
		return null;
	}

	@Override
	public ResultSet getSchemas(final String catalog, final String schemaPattern) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-185");
		// This two-argument overload returns the empty result set, while the no-argument
		// getSchemas builds a result set with code 3, so the result depends on which overload is
		// called.
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-186");
		return false;
	}

	@Override
	public boolean isWrapperFor(final Class<?> iface) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-187");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "isWrapperFor(Class<?> iface)"));
		// False for every interface, including DatabaseMetaData itself, after logging the
		// not-implemented message.
		return false;
	}

	@Override
	public <T> T unwrap(final Class<T> iface) throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-188");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "unwrap(Class<T> iface)"));
		// Returns null for every class rather than throwing SQLException, so callers must check
		// the result.
		return null;
	}

	@Override
	public ResultSet getPseudoColumns(final String catalog, final String schemaPattern, final String tableNamePattern, final String columnNamePattern)
			throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-189");
		return DQLUtil.getEmptyResultSet();
	}

	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		DQLUtil.log("DQLDatabaseMetaData-190");
		return false;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		// Reads the same field as getURL, so setUrl changes what both return.
		DQLUtil.log("DQLDatabaseMetaData-174");
		return this.url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		DQLUtil.log("DQLDatabaseMetaData-175");
		// Replaces the value reported by getURL and getUrl; there is no validation, and null is
		// accepted.
		this.url = url;
	}

	/**
	 * @param driverMajorVersion
	 *            the driverMajorVersion to set
	 */
	public void setDriverMajorVersion(int driverMajorVersion) {
		DQLUtil.log("DQLDatabaseMetaData-176");
		// Takes effect on the next getDriverMajorVersion and getDriverVersion call; with no range
		// check, a negative value is reported as given.
		this.driverMajorVersion = driverMajorVersion;
	}

	/**
	 * @param driverMinorVersion
	 *            the driverMinorVersion to set
	 */
	public void setDriverMinorVersion(int driverMinorVersion) {
		DQLUtil.log("DQLDatabaseMetaData-177");
		// Takes effect on the next getDriverMinorVersion and getDriverVersion call; for example,
		// major 1 with minor 3 set here makes getDriverVersion return "1.3".
		this.driverMinorVersion = driverMinorVersion;
	}

	/**
	 * @param driverName
	 *            the driverName to set
	 */
	public void setDriverName(String driverName) {
		DQLUtil.log("DQLDatabaseMetaData-178");
		// Replaces what getDriverName returns; null is accepted.
		this.driverName = driverName;
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName) {
		DQLUtil.log("DQLDatabaseMetaData-179");
		// Replaces what getUserName returns; null is accepted.
		this.userName = userName;
	}
}
