/*
 * Builds and runs an UPDATE on one table. The SET list comes from the ColumnValues exposed by
 * getValues, and the WHERE phrase comes from the ConditionalQuery conditions, joined with AND.
 */
package app.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * SQL UPDATE statement
 */
public class UpdateQuery extends ConditionalQuery implements ValuesProvider {
    private ColumnValues values;

    /**
     * Construct an UPDATE query.
     * 
     * @param table
     *            the table to update columns on.
     */
    public UpdateQuery(String table) {
        super(table, true /* conjunction */, false /* do not use LIKE */,
                true /* unbuffer */);
        values = new ColumnValues();
    }

    /**
     * Run the update query.
     */
    @Override
    public void execute(Connection con) throws SQLException {
        Statement stmt = con.createStatement();
            final String sql = buildSql();
            SqlLog.log("UPDATE: " + sql);
            stmt.executeUpdate(sql);
        stmt.close();
    }

    @Override
    protected String buildSql() {
        StringBuffer buf = new StringBuffer();
        buf.append("UPDATE ");
        buf.append(getTableName());
        buf.append(" SET ");
        List names = values.getNames();
        List vals = values.getValues();
        // Relies on names and values being the same length, which ColumnValues keeps by adding to
        // both in every put.
        for (int i = 0; i < names.size(); i++) {
            Object n = names.get(i);
            Object v = vals.get(i);
            buf.append(n.toString());
            // Every non-null value is quoted, numbers included; names a and b with values x and
            // null give "UPDATE t SET a = 'x' , b = NULL ".
            if (v == null) {
                buf.append(" = NULL ");
            } else {
                buf.append(" = '");
                buf.append(escape(v.toString()));
                buf.append("' ");
            }
            if (i < names.size() - 1) {
                buf.append(", ");
            }
        }
        // With no conditions, the update applies to every row of the table.
        buf.append(whereClause());
        return buf.toString();
    }

    /**
     * @return Returns the values.
     */
    @Override
    public ColumnValues getValues() {
        // Returns the live ColumnValues, not a copy, so callers add columns through it.
        return values;
    }

}
