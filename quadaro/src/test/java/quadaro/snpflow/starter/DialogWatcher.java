package quadaro.snpflow.starter;

import quadaro.snpflow.starter.ui.OpenBrowser;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Runs the starter ("start") or OpenBrowser ("browser URL") in its own JVM; prints the text of the
 * first message dialog shown and closes it, as a user pressing OK would.
 */
public class DialogWatcher {

	public static void main(String[] args) throws Exception {
		Thread watcher = new Thread() {
			public void run() {
				// Polls every 100 ms and stops after the first message dialog it handles.
				while (true) {
					for (final Window window : Window.getWindows()) {
						// A dialog built by JOptionPane holds the option pane as the first child
						// of its content pane.
						if (window instanceof JDialog && window.isShowing()
								&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
							System.out.println("DIALOG " + ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage());
							// Hiding it on the event thread lets showMessageDialog return as if OK
							// had been pressed, so the starter goes on, for example to
							// System.exit(1).
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									window.setVisible(false);
								}
							});
							return;
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		// As a daemon thread it does not keep the JVM alive when no dialog ever appears.
		watcher.setDaemon(true);
		watcher.start();
		// args[0] "browser" takes the URL from args[1]; any other value runs the starter.
		if (args[0].equals("browser")) {
			OpenBrowser.openURL(args[1]);
		} else {
			SnpFlow.main(new String[0]);
		}
	}
}
