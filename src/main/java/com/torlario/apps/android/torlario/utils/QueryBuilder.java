/*
 * Builds a SQLite SELECT statement from clauses added through chained calls, then runs it with its
 * bound arguments. Tables, joins, where conditions, groupings and sort orders accumulate in lists.
 * forgeQuery assembles them in SQL clause order without changing any state, so it can be called
 * more than once. selectionArgs_ holds the values for every ? in the final text, with subquery
 * arguments first and where arguments after, which is why table inserts at tableArgCount_ instead
 * of appending. A builder can also be nested as a subquery of another.
 */
package com.torlario.apps.android.torlario.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class QueryBuilder {

    private final static String TAG = QueryBuilder.class.getSimpleName();

    private ArrayList<String> tables_ = new ArrayList<String>();
    private ArrayList<String> joins_ = new ArrayList<String>();
    private ArrayList<String> columns_ = new ArrayList<String>();
    private ArrayList<String> groupby_ = new ArrayList<String>();
    private ArrayList<String> where_ = new ArrayList<String>();
    private ArrayList<String> sortOrders_ = new ArrayList<String>();
    private ArrayList<String> selectionArgs_ = new ArrayList<String>();
    /**
     * The number of leading entries in selectionArgs_ that came from subqueries; the where
     * arguments follow them.
     */
    private int tableArgCount_ = 0;

    /**
     * One equality in a join's ON clause, left = right, with both sides inserted as written.
     */
    public static class JoinOnPair {
        private String left_;
        private String right_;

        public JoinOnPair(String left, String right) {
            left_ = left;
            right_ = right;
        }

        public String getLeft() {
            return left_;
        }

        public String getRight() {
            return right_;
        }
    };

    public QueryBuilder tables(String... tables) {
        for (int i = 0; i < tables.length; i++) {
            tables_.add(tables[i]);
        }
        return this;
    }

    public QueryBuilder table(QueryBuilder query, String as) {
        // The subquery's text is forged at this moment, so clauses added to that builder afterward
        // are not included.
        tables_.add("(" + query.forgeQuery() + ") AS " + as);
        // FROM comes before WHERE, so subquery arguments precede the where arguments
        selectionArgs_.addAll(tableArgCount_, query.selectionArgs_);
        // For example, after whereSelection with the argument 1, adding a subquery with the
        // argument x gives x then 1, matching the FROM-before-WHERE order of the text.
        tableArgCount_ += query.selectionArgs_.size();
        return this;
    }

    /**
     * For example, table b with one pair a.id and b.aid yields JOIN b ON a.id = b.aid; further
     * pairs are added with AND.
     */
    public QueryBuilder join(String table, JoinOnPair... onPairs) {
        StringBuilder joinStatement = new StringBuilder();

        joinStatement.append("JOIN ");
        joinStatement.append(table);

        joinStatement.append(" ON ");
        int count = onPairs.length;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                joinStatement.append(" AND ");
            }
            joinStatement.append(onPairs[i].getLeft());
            joinStatement.append(" = ");
            joinStatement.append(onPairs[i].getRight());
        }
        joins_.add(joinStatement.toString());
        return this;
    }

    /**
     * Same as join but emits LEFT JOIN, keeping rows of the earlier tables that have no match.
     */
    public QueryBuilder leftJoin(String table, JoinOnPair... onPairs) {
        StringBuilder joinStatement = new StringBuilder();

        joinStatement.append("LEFT JOIN ");
        joinStatement.append(table);

        joinStatement.append(" ON ");
        int count = onPairs.length;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                joinStatement.append(" AND ");
            }
            joinStatement.append(onPairs[i].getLeft());
            joinStatement.append(" = ");
            joinStatement.append(onPairs[i].getRight());
        }
        joins_.add(joinStatement.toString());
        return this;
    }

    public QueryBuilder groupBy(String... groups) {
        for (int i = 0; i < groups.length; i++) {
            groupby_.add(groups[i]);
        }
        return this;
    }

    /**
     * A null array is ignored; with no columns at all, forgeQuery selects *.
     */
    public QueryBuilder columns(String... columns) {
        if (columns != null) {
            for (int i = 0; i < columns.length; i++) {
                columns_.add(columns[i]);
            }
        }
        return this;
    }

    public QueryBuilder whereSelection(String selection) {
        if (selection != null) {
            where_.add(selection);
        }
        return this;
    }

    /**
     * Binds selectionArgs to the "?" of selection, in the order the selections are added.
     */
    public QueryBuilder whereSelection(String selection, String[] selectionArgs) {
        // Arguments are kept only when the selection is present too; a selection given with null
        // arguments is still added, without any.
        if ((selection != null) && (selectionArgs != null)) {
            java.util.Collections.addAll(selectionArgs_, selectionArgs);
        }
        return whereSelection(selection);
    }

    public QueryBuilder where(String left, String right) {
        // escape single quotes so the value stays inside the SQL string literal
        where_.add(left + " = '" + String.valueOf(right).replace("'", "''") + "'");
        return this;
    }

    public QueryBuilder whereRel(String left, String right) {
        // Compares two expressions with no quoting, as when matching one column against another.
        where_.add(left + " = " + right);
        return this;
    }

    public QueryBuilder orderBy(String order) {
        if (order != null) {
            sortOrders_.add(order);
        }
        return this;
    }

    public String forgeQuery() {
        StringBuilder query = new StringBuilder();

        query.append("SELECT ");
        if (columns_.size() > 0) {
            for (int i = 0; i < columns_.size(); i++) {
                if (i > 0) {
                    query.append(", ");
                }
                query.append(columns_.get(i));
            }
        } else {
            query.append("*");
        }
        query.append(" FROM ");
        // Several tables are listed with commas, so unless a where condition links them, SQLite
        // pairs every row of one with every row of the other.
        for (int i = 0; i < tables_.size(); i++) {
            if (i > 0) {
                query.append(", ");
            }
            query.append(tables_.get(i));
        }

        // Joins follow the tables in the order they were added, each preceded by a space.
        for (int i = 0; i < joins_.size(); i++) {
            query.append(" " + joins_.get(i));
        }

        // All where conditions are combined with AND; an OR can only be written inside a single
        // selection string.
        if (where_.size() > 0) {
            query.append(" WHERE ");
            for (int i = 0; i < where_.size(); i++) {
                if (i > 0) {
                    query.append(" AND ");
                }
                query.append(where_.get(i));
            }
        }
        if (groupby_.size() > 0) {
            query.append(" GROUP BY ");
            for (int i = 0; i < groupby_.size(); i++) {
                if (i > 0) {
                    query.append(", ");
                }
                query.append(groupby_.get(i));
            }
        }
        if (sortOrders_.size() > 0) {
            query.append(" ORDER BY ");
            for (int i = 0; i < sortOrders_.size(); i++) {
                if (i > 0) {
                    query.append(", ");
                }
                query.append(sortOrders_.get(i));
            }
        }
        return query.toString();
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor query(SQLiteDatabase database) {
        // Arguments are passed in list order, one for each ? from left to right in the forged
        // text.
        return database.rawQuery(forgeQuery(), selectionArgs_.toArray(new String[selectionArgs_.size()]));
    }
}
