/*
 * Callback through which work reports a step: a message plus a value out of max.
 */
package quadaro.ui.tasks;

public interface ProgressListener {

	void setProgress(String message, int value, int max);
	
}
