/*
 * Opens a URL in a desktop browser. On Windows it goes through rundll32; elsewhere it asks which
 * for each listed browser in turn and launches the first one found.
 */
package quadaro.snpflow.starter.ui;

import javax.swing.JOptionPane;

public class OpenBrowser {

	public static void openURL(String url) {
		String osName = System.getProperty("os.name");
		try {
			if (osName.startsWith("Windows")) {
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
			} else {
				String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
				String browser = null;
				// The loop stops at the first name whose which lookup exits with 0.
				for (int count = 0; count < browsers.length && browser == null; count++)
					if (Runtime.getRuntime().exec(new String[] { "which", browsers[count] }).waitFor() == 0)
						browser = browsers[count];
				Runtime.getRuntime().exec(new String[] { browser, url });
			}
		} catch (Exception e) {
			// Any launch failure is shown in a message box instead of being thrown.
			JOptionPane.showMessageDialog(null, "Error in opening browser" + ":\n" + e.getLocalizedMessage());
		}

	}
}
