package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSMediaType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base of the media sources: the state they share, their events and timers. A source hands its
 * samples to the <code>CompressedJavaSource</code> filters of a <code>DSGraph</code>.
 * <p>
 * Events go to the source's PropertyChangeListener as PropertyChangeEvents named "SourceEvent"
 * whose old value is the value and whose new value is the event type; state changes have
 * type 150 and the new state as value.
 */
public class Source {
	/** connection and setup timeout in ms */
	public static int TIMEOUT = 10000;

	static String agentName = "";

	PropertyChangeListener pcl;

	String path;

	int flags, errorCode, state, sourceType, numChannels, channelsBuilt, duration, sourceTime, vSeqNumber, bufferTime, graphWaitTime;

	boolean lowLatency, sourcePaused, deliver = true, dumpMode;

	volatile boolean seeking;

	DSGraph graph;

	CompressedJavaSource[] filters;

	TimerTask seekTask, watchdogTask;

	ReceiverThread receiverThread;

	private Timer timer;

	/**
	 * Sets the state and posts it as a state event.
	 */
	public void sendEvent(int state) {
		postNotification(new Integer(state), 150);
	}

	/**
	 * Posts an event of the given type to the listener; a negative type marks an urgent event and
	 * is posted as its absolute value. Type 150 also sets the state.
	 */
	void postNotification(Object value, int type) {
		// Type -150 becomes 150, so an urgent state event still sets the state. Type -12 is posted
		// as 12.
		type = Math.abs(type);
		// For type 150 the value must be a Number.
		if(type == 150) state = ((Number)value).intValue();
		// Without a listener the state is still set, but the event goes nowhere.
		if(pcl != null) pcl.propertyChange(new PropertyChangeEvent(this, "SourceEvent", value, new Integer(type)));
	}

	/**
	 * Runs the task after delay ms, then every period ms when period is above 0; a periodic task
	 * is kept as the watchdog task.
	 */
	void schedule(TimerTask task, int delay, int period) {
		// One daemon Timer, made on first use, runs all of the source's tasks on one thread and
		// does not keep the JVM alive.
		if(timer == null) timer = new Timer(true);
		if(period > 0) {
			// watchdogTask refers to the most recently scheduled periodic task.
			watchdogTask = task;
			timer.schedule(task, delay, period);
		} else timer.schedule(task, delay);
	}

	/** false for live sources, which can't change their rate */
	boolean getBuffered() {
		// A source is buffered exactly when it is not low latency.
		return !isLive();
	}

	public boolean isLive() {
		return lowLatency;
	}

	/** ms of media the source filters keep buffered */
	public int getMinBufferTime() {
		return bufferTime;
	}

	/**
	 * Adds a source filter for the given stream to the source's graph, creating the graph if
	 * there is none yet.
	 */
	public CompressedJavaSource createSourceFilter(int streamNumber, DSMediaType type) {
		// The graph takes pcl when it is created, so the listener should be set before the first
		// filter is made.
		if(graph == null) graph = DSGraph.createFilterGraph(0, pcl);
		channelsBuilt++;
		return graph.insertCompressedSourceFilter(2, type, this);
	}

	/**
	 * Reports the failure of a channel as an error event (type 12) carrying the message.
	 */
	public void notifyChannelFailure(int restart, int trackNumber, String message) {
		// The message is the event's value; restart and trackNumber are not passed on.
		postNotification(message, 12);
	}
}
