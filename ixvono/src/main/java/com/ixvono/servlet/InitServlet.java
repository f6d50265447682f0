/*
 * Runs once at webapp start. It sets up an HTML log file under WEB-INF and reads database settings
 * from WEB-INF/snpflow.conf. It then initializes Hibernate with those settings and tests the
 * connection. destroy closes the DAO layer at shutdown.
 */
package com.ixvono.servlet;

import com.ixvono.database.HibernateConfiguration;
import com.ixvono.database.WorkflowDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.HTMLLayout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Initializes the Workflowmanager, loading the Database
 *
 * 
 */
public class InitServlet extends HttpServlet {

    private static final Logger logger = Logger.getLogger(InitServlet.class);
    /**
     * Shared static value, empty until init loads the schemaname property from the config file.
     */
    public static String dbSchemaname = "";

    @Override
    public void init(ServletConfig config) throws ServletException {

        super.init(config);

        String path = config.getServletContext().getRealPath("/WEB-INF");
        initLog4j(path + File.separator + "snpflow.log");
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(path + File.separator + "snpflow.conf"))) {
            properties.load(in);
        } catch (Exception e) {
            logger.error("Error reading config file: " + e.getMessage());
            // A missing or unreadable config file stops servlet initialization with
            // ServletException, before any database setup.
            throw new ServletException("Error reading config file", e);
        }

        String username = properties.getProperty("username");
        String password = properties.getProperty("password");
        String hostname = properties.getProperty("hostname");
        dbSchemaname = properties.getProperty("schemaname");
        String showSQL = properties.getProperty("showSQL");
        String dbDialect = properties.getProperty("db");
        HibernateConfiguration.initialize(username, password, hostname, dbSchemaname, showSQL, path, dbDialect);

        // A failed connection test is only logged; initialization continues and still logs
        // success.
        if(!HibernateConfiguration.testDBConnection()){
            logger.error("DB connection failure, could not initialize DB");
        }
        // no connection stays with the thread that started the webapp
        WorkflowDAO.endSession();

        logger.info("Successfully initialized WorkflowManager");
    }

    @Override
    public void destroy() {
        WorkflowDAO.close();
    }

    private void initLog4j(String path) {
        Logger rootLogger = Logger.getLogger("com.ixvono");
        // Level.toLevel falls back to DEBUG for a string that is not a level name, such as 5, so
        // the com.ixvono logger logs at DEBUG.
        rootLogger.setLevel(Level.toLevel("5"));

        try {
            HTMLLayout layout = new HTMLLayout();
            layout.setTitle("WorkflowManager Logfile");
            // The date pattern ends in minutes, so the appender rolls the log file over every
            // minute, adding the timestamp as a suffix.
            DailyRollingFileAppender rfa = new DailyRollingFileAppender(layout, path,
                    "'.'yyyy-MM-dd_HH-mm");

            rootLogger.addAppender(rfa);
        } catch (IOException e) {
            System.err.println("ERROR while initializing logging: Could not open/create log file.");
        }
    }
}
