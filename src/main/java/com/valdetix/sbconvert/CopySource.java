/*
 * Adapts two database model classes, model3.SBdb and model2_1.SBdb, to one abstract API, so copy
 * code can read a source without knowing which model it holds. newInstance picks the adapter from
 * the runtime type of the object it is given. Each adapter keeps the wrapped database in a final
 * field and forwards calls to it, except getModelVersion, which returns a fixed constant per
 * adapter.
 */
package com.valdetix.sbconvert;

import com.valdetix.model3.db.DBType;
import com.valdetix.model3.db.ModelVersion;

import java.sql.SQLException;
import java.sql.Statement;

import model3.SBdb;

public abstract class CopySource {
	
	abstract String DBTableName(String table_name);

	abstract Statement createStatement() throws SQLException;

	abstract boolean hasUser(int usrID) throws SQLException;

	abstract String getDBTypeName();

	abstract String getSchema();

	abstract String getTablePrefix();

	abstract boolean isSQLServer();

	abstract ModelVersion getModelVersion();

	abstract int getTableRowCount(Statement stmt, String tableName) throws SQLException;

	abstract int getTableRowCount(Statement stmt, String tableName, String query) throws SQLException;

	/**
	 * Checks model3.SBdb before model2_1.SBdb. Any other object, including null (instanceof is
	 * false for null), falls through to the IllegalArgumentException below.
	 */
	static CopySource newInstance(Object sourceDB) {
		if (sourceDB instanceof model3.SBdb) {
			return new V3Source((model3.SBdb) sourceDB);

		} else if (sourceDB instanceof model2_1.SBdb) {
			return new V2Source((model2_1.SBdb) sourceDB);
		}

		throw new IllegalArgumentException("Cannot create copy source from object: " + sourceDB);
	}
	
	/**
	 * Adapter for model3.SBdb. It reports ModelVersion.V3_0_0 whatever the wrapped database
	 * contains.
	 */
	private static class V3Source extends CopySource {

		final SBdb sbdb;

		public V3Source(SBdb sbdb) {
			this.sbdb = sbdb;
		}

		@Override
		String DBTableName(String table_name) {
			return sbdb.DBTableName(table_name);
		}

		@Override
		Statement createStatement() throws SQLException {
			// Each call returns a new Statement from the wrapped database's connection, and this
			// class never closes it, so the caller must.
			return sbdb.getDatabase().createStatement();
		}

		@Override
		boolean hasUser(int usrID) throws SQLException {
			// A user counts as present when getUser returns a non-null object for the ID. Lookup
			// failures propagate as SQLException.
			return sbdb.getUser(usrID) != null;
		}

		@Override
		boolean isSQLServer() {
			// Enum identity comparison, so any other platform, or a null type, gives false.
			return sbdb.getDBType() == DBType.MSSQLSERVER;
		}

		@Override
		ModelVersion getModelVersion() {
			return ModelVersion.V3_0_0;
		}

		@Override
		String getDBTypeName() {
			return sbdb.getDBType().getName();
		}

		@Override
		String getSchema() {
			return sbdb.getSchema();
		}

		@Override
		int getTableRowCount(Statement stmt, String tableName) throws SQLException {
			return sbdb.getTableRowCount(stmt, tableName);
		}

		@Override
		int getTableRowCount(Statement stmt, String tableName, String query) throws SQLException {
			return sbdb.getTableRowCount(stmt, tableName, query);
		}

		@Override
		String getTablePrefix() {
			return sbdb.getTablePrefix();
		}
	}

	/**
	 * Wraps a v2.1 model database. Like V3Source, this wrapper passes the query through to the
	 * row count.
	 */
	private static class V2Source extends CopySource {

		final model2_1.SBdb sbdb;

		public V2Source(model2_1.SBdb sourceDB) {
			this.sbdb = sourceDB;
		}

		@Override
		String DBTableName(String table_name) {
			return sbdb.DBTableName(table_name);
		}

		@Override
		Statement createStatement() throws SQLException {
			return sbdb.getDatabase().createStatement();
		}

		@Override
		boolean hasUser(int usrID) throws SQLException {
			return sbdb.getUser(usrID) != null;
		}

		@Override
		boolean isSQLServer() {
			// Compares against the v2.1 model's own DBType enum, not
			// com.valdetix.model3.db.DBType.
			return sbdb.getDBType() == model2_1.SBdb.DBType.MSSQLSERVER;
		}

		@Override
		ModelVersion getModelVersion() {
			// Fixed constant, so callers can branch on the model version without querying the
			// database.
			return ModelVersion.v2_1;
		}

		@Override
		String getDBTypeName() {
			return sbdb.getDBType().getName();
		}

		@Override
		String getSchema() {
			return sbdb.getSchema();
		}

		@Override
		int getTableRowCount(Statement stmt, String tableName) throws SQLException {
			return sbdb.getTableRowCount(stmt, tableName);
		}

		@Override
		int getTableRowCount(Statement stmt, String tableName, String query) throws SQLException {
			return sbdb.getTableRowCount(stmt, tableName, query);
		}

		@Override
		String getTablePrefix() {
			return sbdb.getTablePrefix();
		}
	}
}
