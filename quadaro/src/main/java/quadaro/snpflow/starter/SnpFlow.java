/*
 * Launches the application: main sets the system look and feel, then startTomcat hands a
 * TomcatTask to a TaskManager, which runs the task in the background. The task passes the started
 * server back through setTomcat, and stopTomcat later stops and destroys it.
 */
package quadaro.snpflow.starter;

import quadaro.snpflow.starter.tasks.TomcatTask;
import quadaro.ui.tasks.TaskManager;

import javax.swing.UIManager;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

public class SnpFlow {

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static SnpFlow instance;

	private Tomcat tomcat;

	private SnpFlow() {
	}

	public static SnpFlow getInstance() {
		if (instance == null) {
			instance = new SnpFlow();
		}
		return instance;
	}

	public void startTomcat() {
		TaskManager manager = new TaskManager(null);
		manager.executeIndeterminate("Starting Tomcat....", new TomcatTask());
	}

	public void setTomcat(Tomcat tomcat) {
		this.tomcat = tomcat;
	}

	/**
	 * Stops the webapp, which closes its database, and frees the port.
	 */
	public void stopTomcat() {
		if (tomcat != null) {
			try {
				tomcat.stop();
				tomcat.destroy();
			} catch (LifecycleException e) {
				e.printStackTrace();
			}
			// Cleared even after a failed stop, so a second call does nothing.
			tomcat = null;
		}
	}

	public static void main(String[] args) {

		// set look and feel to system
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		SnpFlow.getInstance().startTomcat();

	}

}
