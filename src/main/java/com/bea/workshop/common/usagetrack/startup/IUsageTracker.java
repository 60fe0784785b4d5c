package com.bea.workshop.common.usagetrack.startup;

/**
 * An API to control tracking of usages
 *
 */
public interface IUsageTracker {
	
	/**
	 * Explicit tracking method.
	 *         
	 * @param event non-null event
	 * @param action can be null
	 */
	void track(String event, Runnable action);
	
	/**
	 * Sets the string value of the property to use by the tracking extension
	 *
	 * @param group the group/ namespace of the property
	 * @param propName non-null name
	 * @param propValue the propery value to set.
	 */
	void setNamedString(String group, String propName, String propValue);
	/**
	 * Retrieve the string value of some set property
	 *
	 * @param group
	 * @param propName non-null name
	 */
	String getNamedString(String group, String propName);
	
	/**
	 * Sets the long value of the property to use by the tracking extension
	 *
	 * @param group the group/ namespace of the property
	 * @param propName non-null name
	 * @param propValue the propery value to set.
	 */
	void setNamedLong(String group, String propName, Long propValue);
	
	/**
	 * Return the long value of the property with the given group and propName
	 *
	 * @param group the group/ namespace of the property
	 * @param propName non-null name
	 */
	Long getNamedLong(String group, String propName);
	
	/**
	 * <p>
	 * Convenience method to increment the value of the indicated property by one.  If the property
	 * does not exist, it is defined and the value is set to 1.
	 * </p>
	 * @param group the property's group
	 * @param propName the property name
	 * @return Long the new value.
	 */
	Long incrementNamedLong(String group, String propName);
	
}
