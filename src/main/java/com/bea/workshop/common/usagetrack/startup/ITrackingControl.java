package com.bea.workshop.common.usagetrack.startup;

/**
 * An interface to control tracking
 */
public interface ITrackingControl {
	/**
	 * start tracking session 
	 */
	void startTracking();
	/**
	 * finish the current tracking session
	 */
	void stopTracking();
	/**
	 * re-enable stopped tracking 
	 */
	void trackingOn();
	/**
	 * stop tracking (but the current session can continue) 
	 */
	void trackingOff();
}
