package quadaro.snpflow.starter.tasks;

import quadaro.snpflow.starter.SnpFlow;
import quadaro.snpflow.starter.ui.SnpFlowDialog;
import quadaro.ui.tasks.Task;

import javax.servlet.ServletException;
import javax.swing.JOptionPane;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

public class TomcatTask extends Task {

	private String error = null;

	private boolean started = false;

	public TomcatTask() {
		// true makes TaskManager show its progress dialog.
		super(true);
	}

	protected void work() {

		try {

			Tomcat tomcat = new Tomcat();

			// Must match the port and path shown in SnpFlowDialog and opened by its browser
			// button.
			tomcat.setPort(8085);
			// Tomcat's base directory is the working directory; the "snpflow" webapp folder resolves
			// against its appBase, that is ./webapps/snpflow.
			tomcat.setBaseDir(".");
			tomcat.addWebapp("/snpflow", "snpflow");
			// Otherwise Tomcat only logs a port it cannot bind and starts without it.
			System.setProperty("org.apache.catalina.startup.EXIT_ON_INIT_FAILURE", "true");
			tomcat.start();
			started = true;
			SnpFlow.getInstance().setTomcat(tomcat);

		} catch (ServletException e) {
			error = e.getMessage();
		} catch (LifecycleException e) {
			// The innermost failure names the part that failed, such as the connector's port.
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			error = cause.getMessage();
		}

	}

	protected void afterWork() {
		// A failure ends the program with exit code 1 after telling the user.
		if (started && error == null) {
			SnpFlowDialog dialog = new SnpFlowDialog("SnpFlow");
			dialog.open();
		} else {
			JOptionPane.showMessageDialog(null, "Tomcat start failed:\n\n" + error, "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

}
