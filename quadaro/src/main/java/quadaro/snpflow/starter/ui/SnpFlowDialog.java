/*
 * Main window shown once Tomcat is running: a white logo strip at the top, a welcome text with the
 * webapp address and initial login in the middle, and a Shutdown button at the bottom. Open
 * Browser passes the same address to OpenBrowser.openURL, and Shutdown runs ExitAction, which
 * stops Tomcat and exits. The constructor builds all controls, and open only sets the close
 * behaviour and shows the frame.
 */
package quadaro.snpflow.starter.ui;

import quadaro.snpflow.starter.actions.ExitAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

public class SnpFlowDialog extends JFrame {

	private static final long serialVersionUID = 1L;

	public SnpFlowDialog(String title) {
		super(title);
		setSize(400, 300);
		createControls();
	}

	protected void createControls() {

		// outer panel
		JPanel outerPanel = new JPanel();
		outerPanel.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		outerPanel.setLayout(new BorderLayout( 5 , 5 ));
		getContentPane().add(outerPanel);
		
		// logo panel
		JPanel logoPanel = new JPanel();
		logoPanel.setBackground(Color.WHITE);
		logoPanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
		logoPanel.setLayout(new BorderLayout(0, 0));
		JLabel logoLabel = new JLabel();
		// The path is relative to the working directory; if the file is absent, the label shows no
		// image.
		logoLabel.setIcon(new ImageIcon("snpflow5.png"));
		logoPanel.add(logoLabel, BorderLayout.CENTER);
		outerPanel.add(logoPanel, BorderLayout.NORTH);

		// info
		JLabel label = new JLabel("<html><b>Welcome to SNPflow</b><br><br>Please open your browser and enter<br><a href=\"http://localhost:8085/snpflow\">http://localhost:8085/snpflow</a><br>Initial user: <b>admin</b><br>"
				+ " Initial password:   <b>snpflow</b><br>" + "</html>");
		label.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));

		
		JPanel settingsPanel = new JPanel();
		JButton configButton = new JButton("Open Browser");

		configButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// This must match port 8085 and context /snpflow set in TomcatTask, so a change
				// there needs the same change here and in the label text.
				OpenBrowser.openURL("http://localhost:8085/snpflow");
			}

		});

		settingsPanel.add(label);
		settingsPanel.add(configButton);

		outerPanel.add(settingsPanel);

		// action panel
		JPanel actionPanel = new JPanel();
		actionPanel.setLayout(new BorderLayout());
		actionPanel.add(new JSeparator(), BorderLayout.NORTH);
		Box box = new Box(BoxLayout.X_AXIS);
		box.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));

		JButton exitButton = new JButton(new ExitAction(this));
		exitButton.setText("Shutdown");
		box.add(exitButton);

		actionPanel.add(box, BorderLayout.EAST);

		getContentPane().add(actionPanel, BorderLayout.SOUTH);
		setResizable(false);
		
	    // Called after setSize, so the 400 by 300 frame is centred on screen.
	    setLocationRelativeTo(null);
		

	}

	public void open() {
		// Closing the window ends the JVM without calling stopTomcat, unlike the Shutdown button.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setVisible(true);
	}
}
