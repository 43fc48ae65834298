package com.dorrizo.jira.commons.jira.utils;

/**
 * Class for some basic columns and data operations, entity framework from jira doesn't have.
 * 
 */
public class SQLOperations {

	/**
	 * Rename column 'oldColumn' to 'newColumn' with same data.
	 * 
	 *
	 * @param table the table
	 * @param oldColumn the old column
	 * @param newColumn the new column
	 * @return true if processor has finished this operation successfully
	 * @throws Exception the exception
	 */
	public static boolean renameColumn(String table, String oldColumn, String newColumn) throws Exception {
		SQLArgs args = new SQLArgs();
		args.setFromTable(table);
		args.setFromColumn(oldColumn);
		args.setToColumn(newColumn);
		// False only when no connection was obtained. True is also returned when the rename was
		// skipped because newColumn already exists.
		return SQLOperationType.RENAME_COLUMN.execute(args);
	}
	
	/**
	 * Move data from one column in table 'fromTable' to another column in the table 'toTable' 
	 * by the link-condition 'joinCondition'(table1.fieldid = table2.fieldid)
	 *
	 * @param fromTable the from table
	 * @param toTable the to table
	 * @param fromColumn the from column
	 * @param toColumn the to column
	 * @param joinCondition the join condition
	 * @return true if processor has finished this operation successfully
	 * @throws Exception the exception
	 */
	public static boolean moveDataFromTable(String fromTable, String toTable, String fromColumn, String toColumn, String joinCondition) throws Exception {
		// The two tables must differ, because the UPDATE ... FROM form joins fromTable into
		// toTable. The check runs before any database access.
		if (fromTable.equals(toTable)) return false;
		SQLArgs args = new SQLArgs();
		args.setFromTable(fromTable);
		args.setToTable(toTable);
		args.setFromColumn(fromColumn);
		args.setToColumn(toColumn);
		args.setJoinCondition(joinCondition);
		// joinCondition is inserted as written, e.g. "a.id = b.id" gives "UPDATE b SET x = y FROM
		// a WHERE a.id = b.id;".
		return SQLOperationType.MOVE_DATA_FROM_TABLE.execute(args);
	}
	
	/**
	 * Move data from column 'fromColumn' to column 'toColumn' in the same table.
	 *
	 * @param table the table
	 * @param fromColumn the from column
	 * @param toColumn the to column
	 * @return true if processor has finished this operation successfully
	 * @throws Exception the exception
	 */
	public static boolean moveDataFromColumn(String table, String fromColumn, String toColumn) throws Exception {
		SQLArgs args = new SQLArgs();
		args.setFromTable(table);
		args.setFromColumn(fromColumn);
		args.setToColumn(toColumn);
		// Both columns must already exist; otherwise nothing changes, yet true is still returned
		// when connected.
		return SQLOperationType.MOVE_DATA_FROM_COLUMN.execute(args);
	}
	
	/**
	 * Creates column 'column'in table 'table' with type 'columnType' if needed
	 *
	 * @param table the table
	 * @param column the column
	 * @param columnType the column type
	 * @return true if processor has finished this operation successfully
	 * @throws Exception the exception
	 */
	public static boolean createColumn(String table, String column, String columnType) throws Exception {
		SQLArgs args = new SQLArgs();
		args.setFromTable(table);
		args.setFromColumn(column);
		args.setType(columnType);
		// columnType is used verbatim, e.g. "VARCHAR(255)" gives "ALTER TABLE t ADD COLUMN c
		// VARCHAR(255);".
		return SQLOperationType.CREATE_COLUMN.execute(args);
	}

	
}
