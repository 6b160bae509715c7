/*
 * Query helpers over a given connection. getListMap turns any select into a list of ordered row
 * maps, and the other readers build on it, so each of them holds every row in memory. sql and
 * prepareSqlFromMap go the other way and write values as SQL literals for statements built by
 * concatenation. tryExecQuery runs any statement and reports a failure as false, a dialog or a
 * thrown exception.
 */
package it.tnx.commons;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small helpers over a JDBC connection: rows as maps, single values, and values written as SQL
 * text.
 */
public class dbu {

    /**
     * Every row as a map from column label to value, in the query's order.
     */
    public static List<Map> getListMap(Connection conn, String sql) throws Exception {
        List<Map> ret = new ArrayList();
        // Both the statement and the result set are closed on return or on error; an empty result
        // gives an empty list.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map m = new LinkedHashMap();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    // Keys are column labels, so "select count(*) n" gives the key n. Two columns
                    // with the same label keep only the later value.
                    m.put(md.getColumnLabel(i), rs.getObject(i));
                }
                ret.add(m);
            }
        }
        return ret;
    }

    public static Object getObject(Connection conn, String sql) throws Exception {
        return getObject(conn, sql, true);
    }

    /**
     * The first column of the first row. With no row, errorIfNoRows decides between an exception
     * and null.
     */
    public static Object getObject(Connection conn, String sql, boolean errorIfNoRows) throws Exception {
        List<Map> list = getListMap(conn, sql);
        if (list.isEmpty()) {
            if (errorIfNoRows) {
                throw new Exception("Nessun risultato: " + sql);
            }
            return null;
        }
        // Returns the first value in column order; a null in that column returns null even when a
        // row exists.
        return list.get(0).values().iterator().next();
    }

    public static boolean containRows(Connection conn, String sql) throws Exception {
        return !getListMap(conn, sql).isEmpty();
    }

    /**
     * Rows keyed by the text of one column. With lista each key holds the list of its rows;
     * otherwise one row, the last one read unless primo keeps the first.
     */
    public static Map getListMapMap(Connection conn, String sql, String campo) throws Exception {
        return getListMapMap(conn, sql, campo, false, false);
    }

    public static Map getListMapMap(Connection conn, String sql, String campo, boolean lista, boolean primo) throws Exception {
        Map ret = new LinkedHashMap();
        for (Map m : getListMap(conn, sql)) {
            // A null key column becomes the key "". Two rows keyed a give one entry holding the
            // second row, or the first one when primo is set.
            String k = cu.s(m.get(campo));
            if (lista) {
                if (!ret.containsKey(k)) {
                    ret.put(k, new ArrayList());
                }
                ((List) ret.get(k)).add(m);
            } else if (!primo || !ret.containsKey(k)) {
                ret.put(k, m);
            }
        }
        return ret;
    }

    public static boolean tryExecQuery(Connection conn, String sql) throws Exception {
        return tryExecQuery(conn, sql, false, false);
    }

    /**
     * true when the statement ran. On an error, mostraErrore shows it, and lanciaEccezione throws
     * it instead of returning false.
     */
    public static boolean tryExecQuery(Connection conn, String sql, boolean mostraErrore, boolean lanciaEccezione) throws Exception {
        // The statement is closed whether it succeeds or fails.
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
            return true;
        } catch (Exception e) {
            if (mostraErrore) {
                SwingUtils.showExceptionMessage(null, e);
            }
            if (lanciaEccezione) {
                throw e;
            }
            // Reached only when lanciaEccezione is false.
            e.printStackTrace();
            return false;
        }
    }

    public static Integer getLastInsertId(Connection conn) throws Exception {
        // LAST_INSERT_ID is kept per connection, so this must be given the connection that did the
        // insert.
        return cu.i(getObject(conn, "select LAST_INSERT_ID()"));
    }

    /**
     * A value as SQL text: null, a number as it is, a date as 'yyyy-MM-dd HH:mm:ss.SSS', anything
     * else quoted and escaped.
     */
    public static String sql(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof Number) {
            return o.toString();
        }
        if (o instanceof Date) {
            // Every Date subclass, java.sql.Date and Timestamp included, takes this branch, and
            // the text keeps milliseconds.
            o = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) o);
        }
        // Backslashes are doubled first, since MariaDB reads them as escapes, and then quotes are
        // doubled: it's becomes 'it''s'.
        return "'" + cu.s(o).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * The map as the "col = value, ..." list of an insert or update ... set.
     */
    public static String prepareSqlFromMap(Map m) {
        StringBuilder sb = new StringBuilder();
        for (Object k : m.keySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Example: the map {a=1, b=null} gives `a` = 1, `b` = null, in the map's own order.
            sb.append("`").append(k).append("` = ").append(sql(m.get(k)));
        }
        return sb.toString();
    }
}
