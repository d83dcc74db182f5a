/*
 * Collects column names and their values in two parallel lists, so that entry i of names always
 * pairs with entry i of values; every put adds to both. namesClause and valuesClause render the
 * lists as the two parenthesised parts of an INSERT, and UpdateQuery reads them through getNames
 * and getValues to build its SET list. A null value is kept and later rendered as NULL.
 */
package app.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A simple class to store table column values used in insert and update
 * statements.
 */
@SuppressWarnings("unchecked")
public class ColumnValues {
	/**
	 * Holds values in insertion order; position i belongs to the column name at position i of
	 * names.
	 */
	private List values;
	private List names = new ArrayList();

	/**
	 * Consruct.
	 */
	public ColumnValues() {
		values = new ArrayList();
	}

	/**
	 * Put a value and the corresponding column name.
	 * 
	 * @param name
	 *            the column name. 
	 * @param value
	 *            the column value.
	 */
	public void put(String name, String value) {
		names.add(name);
		values.add(value);
	}

	/**
	 * Put a value and the corresponding column name.
	 * 
	 * @param name
	 *            the column name. 
	 * @param value
	 *            the column value.
	 */
	public void put(String name, Object value) {
		names.add(name);
		// Stores the result of SqlQuery.escape(value), not the value itself. addCondition and any
		// call whose argument is statically typed Object land here, while a String argument picks
		// the String overload and is stored as given.
		values.add(SqlQuery.escape(value));
	}

	/**
	 * Put a value and the corresponding column name.
	 * 
	 * @param name
	 *            the column name. 
	 * @param value
	 *            the column value.
	 */
	public void put(String name, int value) {
		names.add(name);
		values.add(new Integer(value));
	}

	/**
	 * Put a value and the corresponding column name.
	 * 
	 * @param name
	 *            the column name. 
	 * @param value
	 *            the column value.
	 */
	public void put(String name, boolean value) {
		names.add(name);
		values.add(new Boolean(value));
	}

	/**
	 * Put a value and the corresponding column name.
	 * 
	 * @param name
	 *            the column name. 
	 * @param value
	 *            the column value.
	 */
	public void put(String name, double value) {
		names.add(name);
		values.add(new Double(value));
	}

	/**
	 * Put a value and the corresponding column name.
	 * 
	 * @param name
	 *            the column name. 
	 * @param value
	 *            the column value.
	 */
	public void put(String name, float value) {
		names.add(name);
		// The float is widened and stored as a Double, so it renders through Double.toString.
		values.add(new Double(value));
	}

	/**
	 * Put a value and the corresponding column name.
	 * 
	 * @param name
	 *            the column name. 
	 * @param value
	 *            the column value.
	 */
	public void put(String name, char value) {
		names.add(name);
		values.add(new Character(value));
	}

	/**
	 * Put a value and the corresponding column name; the same as put.
	 */
	public void addCondition(String name, Object value) {
		put(name, value);
	}

	/**
	 * Construct the list of column names in this object as a sql fragement
	 * suitable for inclusion in an SQL INSERT statement.
	 */
	public String namesClause() {
		// With names a and b this yields " ( a, b ) "; with no names it yields " (  ) ".
		StringBuffer buf = new StringBuffer();
		buf.append(" ( ");
		for (int i = 0; i < names.size(); i++) {
			buf.append(names.get(i).toString());
			if(i < names.size() - 1) {
				buf.append(", ");
			}
		}
		buf.append(" ) ");
		return buf.toString();
	}

	/**
	 * Construct the list of column values in this object as a sql fragement
	 * suitable for inclusion in an SQL INSERT statement.
	 */
	public String valuesClause() {
		StringBuffer buf = new StringBuffer();
		buf.append(" (");
		for (int i = 0; i < values.size(); i++) {
			Object obj = values.get(i);
			// Non-null values are quoted and escaped whatever their type, so numbers become quoted
			// text too; values x and null give " ( 'x' ,  NULL) ", with x in escaped form.
			if(obj != null) {
				buf.append(" '");
				buf.append(SqlQuery.escape(obj.toString()));
				buf.append("' ");
			}
			else {
				buf.append(" NULL");
			}
			if(i < values.size() - 1) {
				buf.append(", ");
			}
		}
		buf.append(") ");
		return buf.toString();
	}

	/**
	 * @return Returns the names.
	 */
	public List getNames() {
		// Returns a read-only view, so callers cannot add unpaired entries, yet later puts still
		// show through it.
		return Collections.unmodifiableList(names);
	}

	/**
	 * @return Returns the values.
	 */
	public List getValues() {
		return Collections.unmodifiableList(values);
	}
}
