package com.ixvono.database;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Hands out the thread's current session on one SessionFactory. A session always has a transaction
 * running; committing or rolling it back closes the session, so the next call starts afresh.
 * Registered as a request listener, it ends what a request left open, so no session outlives its
 * request on Tomcat's pooled threads.
 */
public class WorkflowDAO implements ServletRequestListener {

	private static SessionFactory sessionFactory;

	/**
	 * Synchronized, so concurrent first calls build only one factory. A null configuration,
	 * meaning initialize has not run, throws NullPointerException here.
	 */
	private static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			sessionFactory = HibernateConfiguration.getInstance().buildSessionFactory();
		}
		return sessionFactory;
	}

	public static Session getCurrentSession() {
		Session session = getSessionFactory().getCurrentSession();
		session.beginTransaction();
		return session;
	}

	public static boolean transactionExists() {
		// Unlike getCurrentSession, this checks for a transaction without starting one.
		return getSessionFactory().getCurrentSession().getTransaction().isActive();
	}

	public static Transaction getCurrentTransaction() {
		return getCurrentSession().getTransaction();
	}

	public static Session beginTransaction() {
		return getCurrentSession();
	}

	public static void commitTransaction() {
		getSessionFactory().getCurrentSession().getTransaction().commit();
	}

	public static void rollBackTransaction() {
		getSessionFactory().getCurrentSession().getTransaction().rollback();
	}

	/**
	 * Closes the factory; an H2 database is shut down first, so its file is free.
	 */
	public static synchronized void close() {
		if (sessionFactory == null) {
			return;
		}
		// The dialect is matched by the substring "H2", so H2Dialect selects the shutdown step.
		if (HibernateConfiguration.getInstance().getProperty("hibernate.dialect").contains("H2")) {
			// The shutdown runs through a session of the factory, so it must come before the
			// factory is closed.
			getCurrentSession().createSQLQuery("SHUTDOWN").executeUpdate();
		}
		sessionFactory.close();
		// Clearing the field lets the next getSessionFactory build a new factory from the current
		// configuration.
		sessionFactory = null;
	}

	public void requestInitialized(ServletRequestEvent event) {
	}

	public void requestDestroyed(ServletRequestEvent event) {
		endSession();
	}

	/**
	 * Ends the thread's session; what it did not commit is rolled back.
	 */
	public static void endSession() {
		// Checking for a factory first means a request that never touched the database does not
		// build one just to end it.
		if (sessionFactory != null && transactionExists()) {
			rollBackTransaction();
		}
	}
}
