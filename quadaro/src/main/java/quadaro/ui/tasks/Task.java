/*
 * Base for background jobs run by TaskManager. SwingWorker runs work on a worker thread, while
 * beforeWork and afterWork bracket it. Each message change fires a "message" property event on the
 * event thread.
 */
package quadaro.ui.tasks;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public abstract class Task extends SwingWorker<Object, Void> implements ProgressListener {

	private boolean showProgress = false;

	private String message;

	public boolean isShowProgress() {
		return showProgress;
	}

	public Task() {
		this(false);
	}

	public Task(boolean showProgress) {
		this("Please wait...", showProgress);
	}

	public Task(String message, boolean showProgress) {
		this.showProgress = showProgress;
		setMessage(message);
	}

	public void setProgress(String message, int value, int max) {

		if (message != null)
			setMessage(message);

		// Converts the value to a percent, e.g. value 3 of max 4 gives 300 / 4 = 75. max must not
		// be 0, and the result must stay within 0 to 100 as SwingWorker.setProgress requires.
		setProgress(value * 100 / max);
	}
	
	@Override
	protected Object doInBackground() throws Exception {
		work();
		return null;
	}

	protected String getMessage() {
		return message;
	}

	protected void setMessage(final String message) {
		// The old value is captured before the field changes, so listeners receive the previous
		// message.
		final String oldMessage = this.message;
		this.message = message;
		
		// fire event in event dispatching thread
		SwingUtilities.invokeLater(new Runnable() {
			
			public void run() {
				firePropertyChange("message", oldMessage, message);
			}
		});
		
	}

	protected abstract void work();

	protected void beforeWork() {
	}

	protected void afterWork() {
	}

}
