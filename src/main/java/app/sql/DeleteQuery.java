/*
 * Builds and runs a DELETE against one table, limited by the conditions gathered in
 * ConditionalQuery and joined with AND.
 */
package app.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Class representing an SQL DELETE statement.
 */
public class DeleteQuery extends ConditionalQuery {

    /**
     * Construct a query.
     * 
     * @param table
     *            the table to be deleted from.
     */
    public DeleteQuery(String table) {
        super(table, true /* conjunction */, false /* do not use LIKE */, true /* unbuffer */);
    }

    /**
     * Run the DELETE.
     */
    @Override
    public void execute(Connection con) throws SQLException {
        Statement stmt = con.createStatement();
        try {
            final String sql = buildSql();
            SqlLog.log("DELETE: " + sql);
            stmt.execute(sql);
        } finally {
            // Closing in finally releases the statement even when execute throws.
            stmt.close();
        }
    }

    @Override
    protected String buildSql() {
        StringBuffer buf = new StringBuffer();
        buf.append("DELETE FROM ");
        buf.append(getTableName());
        // With no conditions whereClause is empty, so the statement is "DELETE FROM t" and removes
        // every row.
        buf.append(whereClause());
        return buf.toString();
    }

}
