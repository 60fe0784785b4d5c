package com.bea.workshop.common.usagetrack.startup;

import java.util.HashMap;
import java.util.Map;

/**
 * The tracking control contributed to this plug-in's trackingControl extension point. It counts
 * tracked events while a session runs with tracking on, and keeps named strings and longs per
 * group in memory.
 */
public class UsageTracker implements ITrackingControl, IUsageTracker {
	/**
	 * The group of the named longs that count each tracked event.
	 */
	public static final String EVENT_GROUP = "events"; //$NON-NLS-1$

	private final Map<String, Map<String, String>> strings = new HashMap<String, Map<String, String>>();
	private final Map<String, Map<String, Long>> longs = new HashMap<String, Map<String, Long>>();
	private volatile boolean session;
	private volatile boolean on = true;

	public void startTracking() {
		session = true;
	}

	public void stopTracking() {
		session = false;
	}

	public void trackingOn() {
		on = true;
	}

	public void trackingOff() {
		on = false;
	}

	public void track(String event, Runnable action) {
		if (session && on) {
			incrementNamedLong(EVENT_GROUP, event);
		}
		if (null != action) {
			action.run();
		}
	}

	public synchronized void setNamedString(String group, String propName, String propValue) {
		group(strings, group).put(propName, propValue);
	}

	public synchronized String getNamedString(String group, String propName) {
		return group(strings, group).get(propName);
	}

	public synchronized void setNamedLong(String group, String propName, Long propValue) {
		group(longs, group).put(propName, propValue);
	}

	public synchronized Long getNamedLong(String group, String propName) {
		return group(longs, group).get(propName);
	}

	public synchronized Long incrementNamedLong(String group, String propName) {
		Long oldValue = getNamedLong(group, propName);
		Long newValue = Long.valueOf(null == oldValue ? 1 : oldValue.longValue() + 1);
		setNamedLong(group, propName, newValue);
		return newValue;
	}

	private static <T> Map<String, T> group(Map<String, Map<String, T>> groups, String group) {
		Map<String, T> values = groups.get(group);
		if (null == values) {
			values = new HashMap<String, T>();
			groups.put(group, values);
		}
		return values;
	}
}
