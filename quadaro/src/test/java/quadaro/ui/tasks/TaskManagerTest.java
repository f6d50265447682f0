/*
 * Checks TaskManager's progress dialog by running Steps tasks through it from the Swing thread and
 * polling until they are done. Each Steps sleeps 300 ms before each step and once after the last,
 * reports "name i" of its steps, and notes whether work and afterWork ran. The tests find the bar,
 * message, title and Cancel button in the dialog's component tree, then check the values shown,
 * which tasks ran, that afterWork was called and that the dialog is hidden at the end.
 */
package quadaro.ui.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TaskManagerTest {

	/** Reports its steps, a pause apart, and notes what TaskManager calls. */
	static class Steps extends Task {
		final String name;
		final int steps;
		boolean worked, after;

		Steps(String name, int steps) {
			this(name, steps, true);
		}

		Steps(String name, int steps, boolean showProgress) {
			super(showProgress);
			this.name = name;
			this.steps = steps;
		}

		protected void work() {
			worked = true;
			try {
				for (int i = 1; i <= steps; i++) {
					Thread.sleep(300);
					setProgress(name + " " + i, i, steps);
				}
				// An interrupt ends the loop quietly, so work returns without reporting the steps
				// left.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
		}

		protected void afterWork() {
			after = true;
		}
	}

	static <T> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			// text is compared only when not null, and then the component is cast to JButton, so a
			// search by text works only for buttons.
			if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText()))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Polls up to 100 times, 100 ms apart, then waits 300 ms more so what follows the task's end,
	 * such as hiding the dialog, has time to happen.
	 */
	static void waitFor(Task task) throws Exception {
		for (int i = 0; i < 100 && !task.isDone(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
	}

	@Test
	public void movesTheBarByEachTasksShareAndClosesAfterTheLast() throws Exception {
		final TaskManager manager = new TaskManager(null);
		final JProgressBar bar = find(manager.getContentPane(), JProgressBar.class, null);
		final List<Integer> values = new ArrayList<Integer>();
		final List<String> messages = new ArrayList<String>();
		bar.addChangeListener(e -> {
			// A value is added only when it differs from the last one, so repeated change events
			// add nothing, and the message is read at the same moment.
			if (values.isEmpty() || values.get(values.size() - 1) != bar.getValue()) {
				values.add(bar.getValue());
				messages.add(manager.message.getText());
			}
		});
		Steps first = new Steps("first", 2);
		Steps second = new Steps("second", 2);
		SwingUtilities.invokeAndWait(() -> manager.execute("Two tasks", first, second));
		waitFor(first);
		waitFor(second);

		// Two tasks of two steps share the bar equally, each step a quarter: first gives 25 and
		// 50, second 75 and 100.
		assertEquals(List.of(25, 50, 75, 100), values);
		assertEquals(List.of("first 1", "first 2", "second 1", "second 2"), messages);
		assertTrue(first.after && second.after);
		assertFalse(manager.isVisible());
		assertEquals("Two tasks", manager.title.getText());
	}

	@Test
	public void callsEveryTasksAfterWorkAndClosesAfterTheLast() throws Exception {
		final TaskManager manager = new TaskManager(null);
		Steps shown = new Steps("shown", 1);
		// showProgress is false here; afterWork is expected to run for this task too.
		Steps quiet = new Steps("quiet", 1, false);
		SwingUtilities.invokeAndWait(() -> manager.execute(shown, quiet));
		waitFor(shown);
		waitFor(quiet);

		assertTrue(shown.after && quiet.after);
		assertFalse(manager.isVisible());
	}

	@Test
	public void aTaskThatThrowsEndsTheQueue() throws Exception {
		final TaskManager manager = new TaskManager(null);
		Steps broken = new Steps("broken", 1) {
			protected void work() {
				throw new IllegalStateException("broken");
			}
		};
		Steps next = new Steps("next", 1);
		SwingUtilities.invokeAndWait(() -> manager.execute(broken, next));
		waitFor(broken);
		Thread.sleep(500);

		assertTrue(broken.after);
		// The exception stops the queue: next never starts, yet broken's afterWork still ran.
		assertFalse(next.worked);
		assertFalse(manager.isVisible());
	}

	@Test
	public void cancelStopsTheRunningTaskAndDropsTheRest() throws Exception {
		final TaskManager manager = new TaskManager(null);
		// Fifty steps of 300 ms keep slow running for about 15 seconds, time enough to press
		// Cancel.
		Steps slow = new Steps("slow", 50);
		Steps next = new Steps("next", 1);
		SwingUtilities.invokeAndWait(() -> manager.executeIndeterminate(slow, next));
		for (int i = 0; i < 50 && !manager.isVisible(); i++) {
			Thread.sleep(100);
		}
		assertTrue(manager.isVisible());
		// In indeterminate mode the title label is expected to stay hidden.
		assertFalse(manager.title.isVisible());
		SwingUtilities.invokeAndWait(() -> find(manager.getContentPane(), JButton.class, "Cancel").doClick());
		waitFor(slow);

		assertTrue(slow.isCancelled());
		assertFalse(next.worked);
		assertFalse(manager.isVisible());
	}
}
