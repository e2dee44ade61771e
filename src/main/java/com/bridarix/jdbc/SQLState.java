/*
 * Pairs each of the driver's negative error codes with a five-character SQLSTATE, several codes
 * sharing one state such as "58000". Lookups scan values() in order; findCode gives null for an
 * unknown code, getSQLState falls back to RUNTIME_ERROR, and findSQLState gives null.
 */
package com.bridarix.jdbc;

public enum SQLState {
	/**
	 * Codes -33 to -35 have no constant, so getSQLState(-34) yields RUNTIME_ERROR with "58000",
	 * while findSQLState(-34) yields null.
	 */
	SYNTAX_ERROR(-1, "42000"), FEATURE_NOT_YET_IMPLEMENTED(-2, "0A000"), BUG_CHECK(-3, "58000"), COMPILE_ERROR(
			-4, "42000"), RUNTIME_ERROR(-5, "58000"), IO_ERROR(-6, "08000"), NETWORK_ERROR(-7,
			"08000"), CONVERSION_ERROR(-8, "22000"), TRUNCATION_ERROR(-9, "22000"), CONNECTION_ERROR(
			-10, "08000"), DDL_ERROR(-11, "42000"), APPLICATION_ERROR(-12, "58000"), SECURITY_ERROR(
			-13, "58000"), DATABASE_CORRUPTION(-14, "58000"), VERSION_ERROR(-15, "58000"), LICENSE_ERROR(
			-16, "58000"), INTERNAL_ERROR(-17, "58000"), DEBUG_ERROR(-18, "58000"), LOST_BLOB(-19,
			"22000"), INCONSISTENT_BLOB(-20, "22000"), DELETED_BLOB(-21, "22000"), LOG_ERROR(-22,
			"58000"), DATABASE_DAMAGED(-23, "58000"), UPDATE_CONFLICT(-24, "40002"), NO_SUCH_TABLE(
			-25, "42000"), INDEX_OVERFLOW(-26, "58000"), UNIQUE_DUPLICATE(-27, "23000"), UNCOMMITTED_UPDATES(
			-28, "58000"), DEADLOCK(-29, "40001"), OUT_OF_MEMORY_ERROR(-30, "58000"), OUT_OF_RECORD_MEMORY_ERROR(
			-31, "58000"), LOCK_TIMEOUT(-32, "58000"), PLATFORM_ERROR(-36, "58000"), NO_SCHEMA(-37,
			"58000"), CONFIGURATION_ERROR(-38, "58000"), READ_ONLY_ERROR(-39, "58000"), NO_GENERATED_KEYS(
			-40, "58000"), THROWN_EXCEPTION(-41, "58000"), INVALID_TRANSACTION_ISOLATION(-42,
			"01000"), UNSUPPORTED_TRANSACTION_ISOLATION(-43, "0A000"), INVALID_UTF8(-44, "58000"), CONSTRAINT_ERROR(
			-45, "23001"), COMMUNICATION_LINK_ERROR(-46, "08S01");

	private int code;
	private String sqlState;

	SQLState(int code, String sqlState) {
		this.code = code;
		this.sqlState = sqlState;
	}

	public int getCode() {
		return code;
	}

	public String getState() {
		return sqlState;
	}

	/**
	 * The state of a known code; RUNTIME_ERROR for any other.
	 */
	public static SQLState getSQLState(int code) {
		SQLState theCode = findCode(code);
		return theCode == null ? RUNTIME_ERROR : theCode;
	}

	public static SQLState findCode(int code) {
		// Every code appears once, so the first match is the only match; the cost grows with the
		// number of constants.
		for (SQLState aCode : values()) {
			if (aCode.getCode() == code) {
				return aCode;
			}
		}
		return null;
	}

	/**
	 * For example, -29 finds DEADLOCK and returns "40001".
	 */
	public static String findSQLState(int code) {
		SQLState theCode = findCode(code);
		if (theCode == null) {
			return null;
		}
		return theCode.getState();
	}
}
