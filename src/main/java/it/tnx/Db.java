/*
 * Opens one JDBC connection on first use and hands that same connection to every caller; nothing
 * here closes or reopens it.
 */
package it.tnx;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * The program's one shared JDBC connection to MariaDB. Its settings are the system properties
 * db.url, db.user and db.password, which default to the private server on this machine.
 */
public class Db {

    private static Connection conn = null;

    /**
     * synchronized so that two first calls cannot both open a connection; the session setting runs
     * once, right after opening.
     */
    public static synchronized Connection getConn() throws Exception {
        if (conn == null) {
            conn = DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3307/invoicex"),
                    System.getProperty("db.user", "invoicex"), System.getProperty("db.password", "invoicex"));
            // the program's SQL writes '' for absent optional numbers, as a non-strict server takes it
            conn.createStatement().execute("set session sql_mode = ''");
        }
        return conn;
    }
}
