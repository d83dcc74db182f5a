/*
 * Builds and runs a SELECT whose FROM source depends on the constructor used: a single table, a
 * comma-separated list of tables, or another SelectQuery used as a subquery. Columns, ORDER BY
 * expressions and a limit come from the add and set methods, and WHERE conditions come from
 * ConditionalQuery. buildSql joins them in SQL clause order, and executeQuery keeps the ResultSet
 * in a field as well as returning it.
 */
package app.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * SELECT statement
 */
public class SelectQuery extends ConditionalQuery {
    /**
     * Columns to select from table.
     */
    protected List columns = new ArrayList();

    /**
     * SELECT result set.
     */
    protected ResultSet resultSet = null;
    
    /**
     * When set, the FROM clause is this query rendered in parentheses, giving a derived table.
     */
    private SelectQuery parent = null;
    
    /**
     * When set, this takes precedence over both parent and the table name, and the tables are
     * listed with commas.
     */
    private String[] tables = null;
    
    private List orderBy = new ArrayList();
    
    /**
     * Holds the whole LIMIT phrase, already formatted; null means no limit.
     */
    private String limit = null;

    /**
     * Construct an SELECT query.
     * 
     * @param table
     *            the table
     */
    public SelectQuery(final String table) {
        super(table, true /* conjunction */, true /* use LIKE */, false /* buffer */);
    }
    
    public SelectQuery(SelectQuery parent) {
        super("", true /* conjunction */, true /* use LIKE */, false /* buffer */);
        this.parent = parent;
    }
    
    public SelectQuery(String[] tables) {
        super("", true /* conjunction */, true /* use LIKE */, false /* buffer */);
        this.tables = tables;
    }

    /**
     * Add an ORDER BY expression.
     * 
     * @param expression the value expression
     */
    public void addOrderBy(String expression) {
        this.orderBy.add(expression);
    }
    
    /**
     * Add a column name to the SELECT statement.
     * 
     * @param column the column name
     */
    public void addColumn(String column) {
        this.columns.add(column);
    }
    
    public void addAliasedColumn(String column, String alias) {
        this.columns.add(column + " as " + alias);
    }
    
    public void setLimitOffset(int limit, int offset) {
        // setLimitOffset(10, 20) gives " LIMIT 10 OFFSET 20"; each limit call replaces the
        // previous one.
        this.limit = " LIMIT " + limit + " OFFSET " + offset;
    }

    public void setLimitComma(int limit, int offset) {
        // The offset comes first in this form, so setLimitComma(10, 20) gives " LIMIT 20,10".
        this.limit = " LIMIT " + offset + "," + limit;
    }

    /**
     * Run the select query.
     */
    @Override
    public ResultSet executeQuery(Connection con) throws SQLException {
        Statement stmt = con.createStatement();
            final String sql = buildSql();
            SqlLog.log("SELECT: " + sql);
            this.resultSet = stmt.executeQuery(sql);
        // The statement stays open, since under JDBC closing it would close the returned
        // ResultSet.
        return this.resultSet;
    }
    
    private String buildOrderBy() {
        StringBuffer buf = new StringBuffer();
        if(orderBy.size() > 0) {
            buf.append(" ORDER BY ");
            for(int _i = 0; _i < orderBy.size(); _i++) {
                buf.append(orderBy.get(_i).toString());
                if(_i < orderBy.size() - 1) {
                    // Expressions are joined with a bare comma, e.g. " ORDER BY a,b".
                    buf.append(",");
                }
            }
        }
        return buf.toString();
    }
    
    private String buildLimit() {
        if(limit == null) {
            return "";
        }
        return limit;
    }

    @Override
    protected String buildSql() {
        final StringBuffer buf = new StringBuffer();
        buf.append("SELECT ");
        // With no columns added, the query selects every column.
        if (this.columns.size() == 0) {
            buf.append(" * ");
        }
        else {
            for (int ii = 0; ii < this.columns.size(); ii++) {
                final String s = (String) this.columns.get(ii);
                if(s == null) {
                    continue;
                }
                buf.append(s);
                if (ii < this.columns.size() - 1) {
                    buf.append(", ");
                }
            }
        }
        buf.append(" FROM ");
        if (tables != null) {
            for (int ii = 0; ii < tables.length; ii++) {
                buf.append(tables[ii]);
                if (ii < tables.length - 1) {
                    buf.append(", ");
                }
            }
        }
        else {
            if (this.parent != null) {
                buf.append("(");
                // The subquery text is whatever parent.toString() returns.
                buf.append(this.parent.toString());
                buf.append(")");
            }
            else {
                buf.append(this.getTableName());
            }
        }
        // Clause order is fixed as FROM source, WHERE, ORDER BY, then LIMIT, e.g. "SELECT a FROM t
        // WHERE x = 1  ORDER BY a LIMIT 10 OFFSET 0".
        buf.append(whereClause());
        buf.append(buildOrderBy());
        buf.append(buildLimit());
        return buf.toString();
    }
}
