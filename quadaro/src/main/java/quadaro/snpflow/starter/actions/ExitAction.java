/*
 * Button action that shuts the application down: it stops the embedded Tomcat through the shared
 * SnpFlow instance, then ends the JVM with status 0.
 */
package quadaro.snpflow.starter.actions;

import quadaro.snpflow.starter.SnpFlow;
import quadaro.snpflow.starter.ui.SnpFlowDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExitAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private SnpFlowDialog dialog;

	private SnpFlow snpFlow = SnpFlow.getInstance();

	public ExitAction(SnpFlowDialog dialog) {
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		snpFlow.stopTomcat();
		System.exit(0);
	}
}
