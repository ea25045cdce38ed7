package nxm.sys.test;

import java.awt.EventQueue;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.JTextArea;

/**
 * Log handler of the test_plot_wh_gui test frame: every record logged is appended, formatted,
 * to each text area added to it.
 */
public class CustomHandlerWhGui extends Handler {

	/**
	 * The copy-on-write list lets publish iterate on the event thread while other threads add text
	 * areas, without a ConcurrentModificationException.
	 */
	private final List<JTextArea> areas = new CopyOnWriteArrayList<>();

	public CustomHandlerWhGui() {
		setFormatter(new SimpleFormatter());
	}

	/** Adds a text area that receives the records. */
	public void addTextArea(JTextArea area) {
		if (area != null) areas.add(area);
	}

	@Override
	public void publish(LogRecord record) {
		if (record == null || !isLoggable(record)) return;
		// The record is formatted on the logging thread, so only the append itself is handed to
		// Swing.
		final String text = getFormatter().format(record);
		Runnable r = () -> {
			for (JTextArea a : areas) {
				a.append(text);
				a.setCaretPosition(a.getDocument().getLength());
			}
		};
		// Swing components are only touched on the event dispatch thread. Records logged there are
		// appended at once, and all others are queued.
		if (EventQueue.isDispatchThread()) r.run();
		else EventQueue.invokeLater(r);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
		areas.clear();
	}
}
