/*
 * Accumulates WHERE conditions as ready-made SQL text and joins them for subclasses that emit a
 * WHERE phrase. Every addCondition overload funnels into the three-argument Object form, which
 * chooses the rendering from the value's runtime type. whereClause then joins the stored fragments
 * with AND or OR, fixed once by the constructor.
 */
package app.sql;

import java.util.ArrayList;

/**
 * Abstract SQL query base class.
 */
abstract public class ConditionalQuery extends SqlQuery {
    /**
     * Conjunction of conditions.
     */
    private boolean conjunctive;

    /**
     * Table conditions.
     */
    final private ArrayList conditions = new ArrayList();

    /**
     * These operators are inserted verbatim between the column and the value; any other operator
     * string is accepted the same way.
     */
    public final static String OP_EQUALS = "=";

    public final static String OP_GREATER = ">";

    public final static String OP_LESS = "<";

    /**
     * Construct a query.
     */
    protected ConditionalQuery(final String table, final boolean val,
                               final boolean like, final boolean unbuffer) {
        super(table, like, unbuffer);
        // Fixes, for the life of the query, whether conditions are joined with AND (true) or OR
        // (false).
        this.conjunctive = val;
    }

    /**
     * Add a table condition.
     *
     * @param var
     *            the variable for the condition.
     * @param val
     *            the value of the condition
     */
    public void addCondition(final String var, final Object val) {
        addCondition(var, OP_EQUALS, val);
    }

    public void addCondition(final String var, final String op, final Object val) {
        // Numbers and Booleans are written unquoted against the raw column, so addCondition("age",
        // ">", 5) gives "age > 5 " and true gives "TRUE". Everything else, Character included, is
        // compared ignoring case: the column is wrapped in upper() and the quoted value is
        // upper-cased, so a value whose escaped text is bob gives "upper(name) = 'BOB' ".
        if(val instanceof Number || val instanceof Boolean) {
            this.conditions.add(var + ' ' + op + ' ' + ConditionalQuery.escape(val.toString()).toUpperCase() + ' ');
        }
        else {
            this.conditions.add("upper(" + var + ") " + op + " '"
                    + ConditionalQuery.escape(ConditionalQuery.escape(val).toString()).toUpperCase() + "' ");
        }
    }

    public void addCondition(final String var, final int val) {
        // The int argument selects the (String, String, int) overload, which boxes it to Integer
        // and so takes the unquoted Number path.
        addCondition(var, OP_EQUALS, val);
    }

    public void addCondition(final String var, final String op, final int val) {
        addCondition(var, op, new Integer(val));
    }

    public void addCondition(final String var, final boolean val) {
        addCondition(var, OP_EQUALS, val);
    }

    public void addCondition(final String var, final String op, final boolean val) {
        addCondition(var, op, new Boolean(val));
    }

    public void addCondition(final String var, final double val) {
        addCondition(var, OP_EQUALS, val);
    }

    public void addCondition(final String var, final String op, final double val) {
        addCondition(var, op, new Double(val));
    }

    public void addCondition(final String var, final char val) {
        addCondition(var, OP_EQUALS, val);
    }

    public void addCondition(final String var, final String op, final char val) {
        addCondition(var, op, new Character(val));
    }

    /**
     * Add a table condition.
     *
     * @param var
     *            the variable for the condition.
     * @param val
     *            the value of the condition
     */
    public void addLikeCondition(final String var, final String val) {
        // Both sides are upper-cased, so the match ignores case; any wildcards must already be in
        // val, and a null val throws NullPointerException.
        this.conditions.add("upper(" + var + ") like '"
                + ConditionalQuery.escape(val.toString()).toUpperCase() + "' ");
    }

    /**
     * Build the WHERE phrase.
     *
     * @return a WHERE phrase, or the empty string for no conditions.
     */
    protected String whereClause() {
        final StringBuffer s = new StringBuffer();
        // With no conditions the result is empty and the statement has no WHERE. With fragments a
        // and b and conjunctive true it is " WHERE a AND b", and each fragment keeps its trailing
        // space.
        if(this.conditions.size() > 0) {
            s.append(" WHERE ");
            for(int ii = 0; ii < this.conditions.size(); ii++) {
                s.append(this.conditions.get(ii).toString());
                if(ii < this.conditions.size() - 1) {
                    s.append(this.conjunctive ? " AND " : " OR ");
                }
            }
        }
        return s.toString();
    }
}
