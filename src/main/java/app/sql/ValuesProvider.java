/*
 * Lets callers fill the column values of an InsertQuery or an UpdateQuery in the same way.
 */
package app.sql;

public interface ValuesProvider {

	/**
	 * @return object
	 */
	public ColumnValues getValues();

}
