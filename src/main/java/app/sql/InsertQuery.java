/*
 * Builds an INSERT from the column names and values the caller puts into the ColumnValues returned
 * by getValues. It then runs the statement either plainly or so that generated keys can be read
 * back. The two run paths log under different tags, which SqlLogAnalyzer counts separately.
 */
package app.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * INSERT statement.
 */
public class InsertQuery extends SqlQuery implements ValuesProvider {
    /**
     * Columns to insert to.
     */
    private ColumnValues values;

    /**
     * Construct a query.
     *
     * @param table the table to be inserted into.
     */
    public InsertQuery(String table) {
        super(table, true /* use LIKE */, true /* unbuffer */);
        this.values = new ColumnValues();
    }

    /**
     * Run the INSERT
     */
    @Override
    public void execute(Connection con) throws SQLException {
        Statement stmt = con.createStatement();
        final String sql = buildSql();
        SqlLog.log("INSERT: " + sql);
        stmt.execute(sql);
        stmt.close();
    }

    /**
     * Run the INSERT
     * @return generated keys, or null if the driver does not support them
     */
    @Override
    public ResultSet executeQuery(Connection con) throws SQLException {
        Statement stmt = con.createStatement();
        String sql = buildSql();
        SqlLog.log("INSERT(rs): " + sql);
        stmt.executeUpdate(sql);
        ResultSet keys;
        // Generated keys are requested only when the driver's metadata says it supports them;
        // otherwise the caller gets null.
        if(con.getMetaData().supportsGetGeneratedKeys()) {
            keys = stmt.getGeneratedKeys();
        }
        else {
            keys = null;
        }
        // The statement is left open because, under JDBC, closing a Statement also closes the
        // ResultSet it produced.
        return keys;
    }

    @Override
    protected String buildSql() {
        StringBuffer buf = new StringBuffer();
        buf.append("INSERT INTO ");
        // For table t and column a with value x this yields "INSERT INTO t ( a )   VALUES  ( 'x' )
        // ;", with x in escaped form.
        buf.append(this.tableName);
        buf.append(this.values.namesClause());
        buf.append("  VALUES ");
        buf.append(this.values.valuesClause());
        // The trailing semicolon lets SqlLogAnalyzer find where a logged INSERT ends when its
        // values span more than one line.
        buf.append(';');
        return buf.toString();
    }

    /**
     * @return Returns the values.
     */
    @Override
    public ColumnValues getValues() {
        return this.values;
    }

}
