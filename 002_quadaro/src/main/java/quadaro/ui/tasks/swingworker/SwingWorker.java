package quadaro.ui.tasks.swingworker;

/**
 * The tasks' worker: the JDK's SwingWorker under this package's name.
 */
public abstract class SwingWorker<T, V> extends javax.swing.SwingWorker<T, V> {
}
