/*
 * Modal progress dialog that runs a queue of Task objects one after another. Each execute variant
 * stores the queue, sets the title and the bar mode, and calls executeNext, which starts the task
 * at current and advances current. The dialog listens to each task's property events: progress and
 * message update the labels, STARTED shows the dialog or a wait cursor, and DONE runs afterWork
 * and then either starts the next task or, after a failure, drops the queue. Cancel stops the
 * running task and drops the rest.
 */
package quadaro.ui.tasks;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

public class TaskManager extends JDialog implements ActionListener, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	public final Cursor DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);

	public final Cursor WAIT_CURSOR = new Cursor(Cursor.WAIT_CURSOR);

	private JButton detailsButton;

	private JButton cancelButton;

	protected JPanel container;

	protected JLabel title, message;

	private JProgressBar progressbar;

	/**
	 * Queue of the current run; finished entries are nulled, and the array is dropped at the end,
	 * on failure or on cancel.
	 */
	private Task[] workers = null;

	/**
	 * Index of the next task to start; once a task has started, current - 1 is the running one,
	 * and every event handler relies on that.
	 */
	private int current = 0;

	public TaskManager(JFrame owner) {

		// Modal, so setVisible(true) blocks its caller until the dialog is hidden.
		super(owner, "Progress", true);

		container = new JPanel();
		container.setBorder(new EmptyBorder(new Insets(12, 12, 11, 11)));
		container.setLayout(new BorderLayout(5, 5));
		getContentPane().add(container);

		detailsButton = new JButton("Details");
		getRootPane().setDefaultButton(detailsButton);
		cancelButton = new JButton("Cancel");

		title = new JLabel("Title");
		title.setFont(new Font(title.getFont().getName(), Font.BOLD, title.getFont().getSize()));
		container.add(title, BorderLayout.NORTH);
		message = new JLabel("Pleas wait...");
		container.add(message, BorderLayout.CENTER);
		progressbar = new JProgressBar(0, 100);
		container.add(progressbar, BorderLayout.SOUTH);

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		bottomPanel.add(new JSeparator(), BorderLayout.NORTH);
		Box box = new Box(BoxLayout.X_AXIS);
		box.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));

		box.add(cancelButton);

		bottomPanel.add(box, BorderLayout.EAST);

		detailsButton.addActionListener(this);
		detailsButton.setActionCommand("detailsButton");

		cancelButton.addActionListener(this);
		// Must equal the string tested in actionPerformed.
		cancelButton.setActionCommand("cancleButton");

		getContentPane().add(bottomPanel, BorderLayout.SOUTH);

		setSize(350, 170);
		setResizable(false);

		setLocationRelativeTo(owner);
		// The window's close button does nothing; only Cancel or the end of the queue hides the
		// dialog.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

	}

	/**
	 * The four entry points differ only in whether the title is shown and whether the bar is
	 * indeterminate; each restarts the queue at index 0.
	 */
	public void executeIndeterminate(String title, Task... workers) {

		this.workers = workers;
		this.title.setText(title);
		this.title.setVisible(true);
		progressbar.setIndeterminate(true);

		current = 0;

		executeNext();
	}
	
	public void executeIndeterminate(Task... workers) {

		this.workers = workers;
		this.title.setVisible(false);
		progressbar.setIndeterminate(true);

		current = 0;

		executeNext();
	}

	public void execute(String title, Task... workers) {

		this.workers = workers;
		this.title.setText(title);
		this.title.setVisible(true);
		progressbar.setIndeterminate(false);

		current = 0;

		executeNext();
	}
	
	public void execute(Task... workers) {

		this.workers = workers;
		this.title.setVisible(false);
		progressbar.setIndeterminate(false);

		current = 0;

		executeNext();
	}

	private void executeNext() {

		// clean up
		if (current > 0) {
			// remove listener for old task
			workers[current - 1].removePropertyChangeListener(this);
			// Drops the finished task so the array no longer holds it.
			workers[current - 1] = null;
		}

		if (hasNext()) {
			workers[current].addPropertyChangeListener(this);
			message.setText(workers[current].getMessage());
			// Shows the share finished so far, that of the tasks before this one.
			progressbar.setValue((current * 100) / workers.length);
			workers[current].beforeWork();
			workers[current].execute();
			// Incremented only after execute, so from here on the running task sits at current -
			// 1.
			current++;
		} else {
			// finished. clean up
			this.workers = null;
		}
	}

	private boolean hasNext() {
		return (current < workers.length);
	}

	public void propertyChange(final PropertyChangeEvent evt) {

		// property change events get fired in background thread
		// run in dispatch thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					propertyChange(evt);
				}
			});
			return;
		}

		if (evt.getPropertyName().equals("progress")) {

			int progressValue = ((Integer) evt.getNewValue()).intValue();
			// Each task owns an equal share of the bar. With 3 tasks and the second running
			// (current 2) at 50 percent, the bar shows 50 / 3 + 100 / 3 = 16 + 33 = 49.
			progressbar.setValue((progressValue / workers.length) + (((current - 1) * 100) / workers.length));
			message.setText(((Task) evt.getSource()).getMessage());

		}

		if (evt.getPropertyName().equals("message")) {
			message.setText((String) evt.getNewValue());
		}

		if (evt.getPropertyName().equals("state")) {

			if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
				// A task that shows progress gets the dialog; any other task only gets the wait
				// cursor.
				if (workers[current - 1].isShowProgress()) {

					// Shown later because the modal setVisible would block this handler; the
					// checks skip it if the run has ended or the task has finished in the
					// meantime.
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {

							if (workers != null) {
								if (!workers[current - 1].isDone()) {
									setVisible(true);
								}
							}
						}
					});

				} else {
					setCursor(WAIT_CURSOR);
				}
			}

			if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {

				// A task whose work threw ends the queue: no further task starts.
				boolean failed = false;
				try {
					// get rethrows whatever work threw, wrapped in an exception, and that marks
					// the run as failed.
					workers[current - 1].get();
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
				}

				// afterWork runs for every task; the dialog closes after the last one, and a task
				// that does not show progress resets the cursor.
				if (!hasNext() || failed) {
					setVisible(false);
				}
				if (!workers[current - 1].isShowProgress()) {
					setCursor(DEFAULT_CURSOR);
				}
				workers[current - 1].afterWork();

				if (failed) {
					workers = null;
				} else {
					// Starts the next task, or clears the queue when none is left.
					executeNext();
				}
			}

		}
	}

	public void actionPerformed(ActionEvent event) {

		if (event.getActionCommand().equals("cancleButton")) {
			canclePressed();
		}
	}

	protected void canclePressed() {
		// Stops the task last started and drops the rest of the queue. The task's DONE event comes
		// at once from cancel, so this dialog stops listening first, or it would start the next.
		workers[current - 1].removePropertyChangeListener(this);
		workers[current - 1].cancel(true);
		workers = null;
		setVisible(false);
	}
}
