package com.ixvono.database;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.hibernate.cfg.Configuration;

/**
 * This class is used to store all the database configuration for thw application.
 */

public abstract class HibernateConfiguration {
    private static final Logger logger = Logger.getLogger(HibernateConfiguration.class);

    /**
     * Holds the state only after initialize; getInstance returns null until then.
     */
    private static Configuration hibernateConfiguration = null;
    /**
     * This JDBC connection is opened only on the H2 path, is used only by executeSQL to create
     * the schema and is closed once that is done.
     */
    private static Connection connection = null;

    /*
     * Get the hibernate configuration.
     */
    public static Configuration getInstance() {
        // Returns null if initialize has not been called.
        return hibernateConfiguration;
    }

    public static void initialize(String username, String password, String host, String database, String show_sql, String data_directory, String type) {
        hibernateConfiguration = new Configuration();
        hibernateConfiguration.addResource("com/ixvono/database/beans/Sample.hbm.xml");
        hibernateConfiguration.addResource("com/ixvono/database/beans/Study.hbm.xml");
        hibernateConfiguration.addResource("com/ixvono/database/beans/User.hbm.xml");
        hibernateConfiguration.addResource("com/ixvono/database/beans/Snp.hbm.xml");
        hibernateConfiguration.addResource("com/ixvono/database/beans/Hwe.hbm.xml");
        hibernateConfiguration.addResource("com/ixvono/database/beans/Discordance.hbm.xml");
        hibernateConfiguration.addResource("com/ixvono/database/beans/Sexsnp.hbm.xml");
        hibernateConfiguration.addResource("com/ixvono/database/beans/Genotype.hbm.xml");
        hibernateConfiguration.addResource("com/ixvono/database/beans/Hapmap.hbm.xml");
        // Any type other than "mysql", in any case, selects H2; a null type throws
        // NullPointerException.
        boolean useMysql = type.toLowerCase().equals("mysql");

        if (useMysql) {
            hibernateConfiguration.setProperty("hibernate.connection.driver_class", "org.gjt.mm.mysql.Driver");
            hibernateConfiguration.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5Dialect");
            hibernateConfiguration.setProperty("hibernate.connection.url", createConnectionString(host, database));
        } else {
            hibernateConfiguration.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
            hibernateConfiguration.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
            // The H2 database path is data_directory joined to the database name, so the file
            // lives under data_directory.
            // Hibernate's connections work in the schema that snpflow.sql creates, as under MySQL.
            hibernateConfiguration.setProperty("hibernate.connection.url", createConnectionStringH2(data_directory + File.separator + database) + ";SCHEMA=" + database);

            try {
                Class.forName("org.h2.Driver");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            // The existence check must come before the connection below, because H2 creates the
            // database file when it connects, and checking afterwards would always find it.
            File file= new File(data_directory + File.separator + database + ".h2.db") ;
            boolean exists =   file.exists();

            try {
                connection = DriverManager.getConnection("jdbc:h2:" + data_directory + File.separator + database, username, password);
            } catch (SQLException e) {
                throw new IllegalStateException("Could not open the H2 database", e);
            }
                // The schema script runs only for a database file that did not exist before, so an
                // existing database is never re-created.
                if (!exists) {
                    logger.debug("Creating tables...");

                    try {
                        // The whole snpflow.sql file is executed as a single prepared statement.
                        executeSQL(data_directory + File.separator + "snpflow.sql");
                        connection.commit();
                    } catch (SQLException | IOException | URISyntaxException e) {
                        // Without its tables the new file must not pass for a ready database at the
                        // next start either, nor may Hibernate open it again meanwhile.
                        closeConnection();
                        file.delete();
                        hibernateConfiguration = null;
                        throw new IllegalStateException("Could not create the tables from snpflow.sql", e);
                    }
                }
            closeConnection();
        }
            // We do not cache our DB changes together, each change is committed
            // immediatly
            hibernateConfiguration.setProperty("hibernate.connection.autocommit", "true");

            // Applies to both MySQL and H2; the properties from here on are shared by both paths.
            hibernateConfiguration.setProperty("hibernate.connection.username", username);
            hibernateConfiguration.setProperty("hibernate.connection.password", password);

            // The following are c3p0 configuration to ensure database
            // connections do not close
            hibernateConfiguration.setProperty("hibernate.c3p0.acquire_increment", "1");
            hibernateConfiguration.setProperty("hibernate.c3p0.timeout", "120"); // seconds
            hibernateConfiguration.setProperty("hibernate.c3p0.idle_test_period", "60");

            hibernateConfiguration.setProperty("hibernate.c3p0.acquire_increment", "1");
            hibernateConfiguration.setProperty("hibernate.c3p0.max_size", "10");
            hibernateConfiguration.setProperty("hibernate.c3p0.min_size", "1");
            hibernateConfiguration.setProperty("hibernate.c3p0.max_statements", "10");
            hibernateConfiguration.setProperty("hibernate.c3p0.preferredTestQuery", "SELECT 1");

            // Ensures that connections are verified before they are used; helps
            // avoid issues with stale connections
            hibernateConfiguration.setProperty("hibernate.c3p0.testConnectionOnCheckout", "true");

            // The thread session context gives each thread its own current session, which the
            // getCurrentSession calls in DatabaseUtils depend on.
            hibernateConfiguration.setProperty("hibernate.current_session_context_class", "thread");
            hibernateConfiguration.setProperty("hibernate.show_sql", show_sql);
            hibernateConfiguration.setProperty("hibernate.transaction.factory_class", "org.hibernate.transaction.JDBCTransactionFactory");
        }

    /**
     * Create the connection string to connect to the database server using the supplied credentials.
     *
     * @return A jdbc connection url created using the supplied parameters.
     */
    private static String createConnectionString(String host, String database) {
        // autoReconnect lets the MySQL driver reopen a dropped connection.
        return "jdbc:mysql://" + host + "/" + database + "?useJvmCharsetConverters=true&autoReconnect=true";
    }

    /**
     * Create the connection string to connect to the H2 database server using the supplied credentials.
     *
     * @return A jdbc connection url created using the supplied parameters.
     */
    private static String createConnectionStringH2(String database) {
        return "jdbc:h2:" + database;
    }

    public static boolean testDBConnection() {
        try {

            // Any exception, including a failing query, is reported as false rather than thrown.
            WorkflowDAO.getCurrentSession().createSQLQuery("SELECT 1 FROM dual").uniqueResult();

            return true;

        } catch (Exception e) {

            logger.error("Error in testDBConnection");
            e.printStackTrace();

            return false;

        }
    }

    /**
     * Purpose: A function for reading the contents of a file into a
     * string. Arguments:
     *
     * @param filePath The resource path to read as string. Returns: The file
     * contents as a string
     */

    static String getFileResource(String filePath) throws IOException {

        StringBuffer stringBuffer = new StringBuffer();

        // The path is resolved as a classpath resource, so it should start with "/" to be read
        // from the root.
        InputStream is = Class.class.getResourceAsStream(filePath);

        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

        String line = null;

        while ((line = reader.readLine()) != null) {

            // Every line, including the last, ends with a newline in the result.
            stringBuffer.append(line).append("\n");

        }
        reader.close();

        return stringBuffer.toString();

    }

    public static void executeSQL(String cmd) throws SQLException, IOException, URISyntaxException {
        // The file path is read from the file system, not from the classpath.
        String query = readFileAsString(cmd);
        try (PreparedStatement stmt = connection.prepareStatement(query)) {
            stmt.executeUpdate();
        }
    }

    private static void closeConnection() {
        try {
            connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static String readFileAsString(String filePath) throws IOException, URISyntaxException {
        FileInputStream fstream = new FileInputStream(filePath);
        DataInputStream in = new DataInputStream(fstream);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String strLine;
        StringBuilder builder = new StringBuilder();
        while ((strLine = br.readLine()) != null) {
            // The newline is added before each line, so the result starts with a newline and has
            // no trailing one; for lines "a" and "b" it is "\na\nb". An empty file gives "".
            builder.append("\n");
            builder.append(strLine);
        }
        in.close();
        // Prints the whole file contents to standard output.
        System.out.println("BUILDER " + builder.toString());
        return builder.toString();
    }
}
