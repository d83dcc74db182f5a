/*
 * Holds what every statement builder shares: the table name and the like and unbuffer flags, all
 * set once in the constructor, plus the SQL text, which subclasses produce in buildSql and
 * toString returns. A statement is run through execute or executeQuery on a Connection that the
 * caller supplies.
 */
package app.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base of the SQL statement builders: the table, quoting of values and the two ways to run the
 * statement. A subclass overrides the one of execute and executeQuery that fits its statement.
 */
public abstract class SqlQuery {
    /**
     * The table of the statement.
     */
    protected String tableName;

    /**
     * Whether string conditions may use LIKE.
     */
    protected boolean like;

    /**
     * Whether the statement's results are read unbuffered.
     */
    protected boolean unbuffer;

    protected SqlQuery(String table, boolean like, boolean unbuffer) {
        this.tableName = table;
        this.like = like;
        this.unbuffer = unbuffer;
    }

    public String getTableName() {
        return this.tableName;
    }

    /**
     * Doubles each single quote, so the text can stand inside a quoted SQL literal.
     */
    public static String escape(String s) {
        if (s == null) {
            return null;
        }
        // Each ' becomes '', so it's becomes it''s. The caller still adds the enclosing quotes.
        return s.replace("'", "''");
    }

    /**
     * The value's text form, or null for null; the quoting is left to escape(String).
     */
    public static Object escape(Object o) {
        if (o == null) {
            return null;
        }
        // No quotes are doubled here, so pass the text on to escape(String) before placing it in a
        // literal.
        return o.toString();
    }

    /**
     * Run the statement, ignoring any result.
     */
    public void execute(Connection con) throws SQLException {
        // By default execute and executeQuery call each other. A subclass must override at least
        // one of them; with neither overridden, the calls recurse until the stack overflows.
        executeQuery(con);
    }

    /**
     * Run the statement and return its result.
     */
    public ResultSet executeQuery(Connection con) throws SQLException {
        execute(con);
        return null;
    }

    protected abstract String buildSql();

    @Override
    public String toString() {
        return buildSql();
    }
}
