package com.bea.workshop.common.usagetrack.startup;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class UsageTrackStartupPlugin extends AbstractUIPlugin {
	
	public static final String PROD_MODE_PROPERTY = "prodMode"; //$NON-NLS-1$
	public static enum ProdModes { preProductionX, production, dev }

	private static final String fileSeparator = System.getProperty("file.separator");
	/**
	 * Evaluated once at class load, so changing the system property later has no effect.
	 */
	private static final boolean PROD_MODE = initProdMode();
	
	/**
	 * Status for error messages.
	 */
	public static final int STATUS_EXCEPTION = 1;
	/**
	 * The plug-in ID.
	 */
	public static final String ID = "com.bea.workshop.common.usagetrack.startup";
	/**
	 * The tracking state property key.
	 */
	public static final String TRACKING_ENABLED = "trackingEnabled";
	
	public static enum TrackingState {UNSET, OFF, ON}
	
	public static TrackingState DESIRED_INITIAL_STATE = TrackingState.ON;

	static String PROPERTY_FILENAME = "reportingProps";
	
	// The shared instance.
	private static UsageTrackStartupPlugin plugin;
    private ITrackingControl tracker;

	private IUsageTracker usageTracker = null;
	private PropertyChangeSupport propSupport;

	private boolean trackableProductExists() {
		return !TrackableProduct.getTrackableProduct().equals(TrackableProduct.NO_TRACKABLE_PRODUCT);
	}

	/**
	 * Reacts only to TRACKING_ENABLED changes fired by setTrackingState.
	 */
	private PropertyChangeListener propChangeListener = new PropertyChangeListener(){
		public void propertyChange(PropertyChangeEvent event) {
			if( event.getPropertyName().equals(TRACKING_ENABLED)) {
				TrackingState newState = (TrackingState)event.getNewValue();
				switch (newState){
				case ON:
					// Start may have left tracker null, for example when the state was UNSET or no
					// product existed. Switching ON loads the extension lazily and starts its session.
					if (null == tracker) {
						tracker = setTracker(loadExtension());
						if( null != tracker ) {
							tracker.startTracking();
						}
					}
					if( null != tracker ) {
						tracker.trackingOn();
					}
					break;
				// OFF keeps the control instance so a later ON can reuse it.
				case OFF:
					if (null != tracker) {
						tracker.trackingOff();
					}
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * The constructor.
	 */
	public UsageTrackStartupPlugin() {
		plugin = this;
	}

	/**
	 * This method is called upon plug-in activation
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);

		propSupport = new PropertyChangeSupport(this);
		propSupport.addPropertyChangeListener(TRACKING_ENABLED, propChangeListener);

		// Ensure we have a trackable product installed before checking for a stored value
		if( PlatformUI.isWorkbenchRunning() && trackableProductExists() ){
			tracker = setTracker(Starter.startPlugin(this));
		}
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	@Override
	public void stop(BundleContext context) throws Exception {

		this.tracker = null; // tracker's reference is not necessarily
								// dismissed by removing PropChangeListener
		this.propSupport.removePropertyChangeListener(TRACKING_ENABLED, propChangeListener);
		this.propSupport = null;
		super.stop(context);
		// Cleared last, so log calls made during super.stop still reach this plugin's log.
		plugin = null;
	}

	/**
	 * Returns the shared instance.
	 */
	public static UsageTrackStartupPlugin getDefault() {
		return plugin;
	}
	
	public static TrackingState getDefaultTrackingState(){
		return DESIRED_INITIAL_STATE;
	}
	
	ITrackingControl loadExtension(){
		ITrackingControl returnCtrl = null;
		
		IExtension[] extensions = 
			Platform
			.getExtensionRegistry()
			.getExtensionPoint(ID, "trackingControl")
			.getExtensions();
		
	    // Zero or several extensions, or several configuration elements, all give null, as does a
	    // CoreException.
	    if (extensions.length == 1) {
			IConfigurationElement[] configElements = extensions[0]
					.getConfigurationElements();
			if (configElements.length == 1) {
				try {
					returnCtrl = (ITrackingControl) configElements[0]
							.createExecutableExtension("class");
				} catch (CoreException ce) {
					// return null
				}
			}
		}

	    return returnCtrl;
	}
	
	static public void log(IStatus status) {
		// In production mode nothing is logged at all.
		if( PROD_MODE ) {
			return;
		}
		if (null != plugin)
			plugin.getLog().log(status);
	}

	static public void log(Throwable e, String message) {
		if( PROD_MODE ) {
			return;
		}
		log(new Status(IStatus.ERROR, ID,
				STATUS_EXCEPTION, message, e));
	}

	/**
	 * <p>
	 * Indicates whether we should be operating using production mode.  Production mode
	 * is in effect unless the prodMode system property names another mode.
	 * </p>
	 * 
	 * @return boolean.  If true, a production mode is in effect.  If false,
	 * Dev mode is in effect.
	 */
	private static boolean initProdMode() {
		String systemProdMode = System.getProperty(PROD_MODE_PROPERTY);
		if( systemProdMode != null ) {
			//look for the current property value
			return ProdModes.production.name().equals(systemProdMode);
		}
		return true;
	}
    
	public static boolean isProdMode() {
		return PROD_MODE;
	}

	public IUsageTracker getTracker(){
		// Reads the properties file on each call. Returns the tracker only while the stored state
		// is ON.
		if( getTrackingState() == TrackingState.ON ) {
			return usageTracker;
		}
		return null;
	}
	
	private ITrackingControl setTracker(ITrackingControl control){
		this.tracker = control;
		// A control that is not an IUsageTracker, or null, leaves usageTracker at its previous
		// value.
		if (control instanceof IUsageTracker){
			this.usageTracker = (IUsageTracker)control;
		}
		return this.tracker;
	}

	/*
	 * Get the tracking enabled/disabled state from persistent storage
	 */
	public TrackingState getTrackingState() {
		// The stored value must be an exact enum name; any other text makes valueOf throw
		// IllegalArgumentException.
		return TrackingState.valueOf(this.getGlobalProp(TRACKING_ENABLED, TrackingState.UNSET.name()));
	}

	public void setTrackingState(TrackingState newState) {
		TrackingState oldState = getTrackingState();
		this.setGlobalProp(TRACKING_ENABLED, newState.name());
		// PropertyChangeSupport fires nothing when old and new are equal, so setting the current
		// state again notifies no one.
		this.propSupport.firePropertyChange(TRACKING_ENABLED, oldState, newState);
	}

	public String getGlobalProp(String propName, String defaultValue) {
		Properties props = loadProps();
		
		return props.getProperty(propName, defaultValue);
	}

	/**
	 * Read-modify-write of the whole file; every other key is preserved.
	 */
	public void setGlobalProp(String propName, String propValue) {
		Properties props = loadProps();
		props.setProperty(propName, propValue);
		saveProps( props );
	}

	private void saveProps( Properties props ) {
		if( null != props ) {
			try {

				File propFile = new File(getPluginConfiguration(), PROPERTY_FILENAME);

				try (FileOutputStream propStream = new FileOutputStream(propFile)) {
					props.store(propStream, "Usage Reporting settings"); //$NON-NLS-1$
				}
			} catch (IOException ioe) {
				UsageTrackStartupPlugin.log(ioe, "Unable to persist usage reporting properties");
			}
		}
	}

	private Properties loadProps() {
		Properties props = new Properties();
		try {
			File propFile = new File(getPluginConfiguration(), PROPERTY_FILENAME);
			// A missing file first triggers a copy of the old setting, then is read. Any
			// IOException returns what was loaded so far, possibly empty, so callers get their
			// defaults.
			if (!propFile.exists()) {	//handle the file not present case explicitly
				attemptPropFileUpgrade();
			}
			try (FileInputStream propStream = new FileInputStream(propFile)) {
				props.load(propStream);
			}
		} catch (IOException ioe) {
		}
		return props;
	}

	/*
	 * Checks to see if there is a 9.2 version of the configuration
	 * location property and uses that if it is there.
	 */
	private void attemptPropFileUpgrade() {
		try {
			File oldPropFile = new File(getPre10ConfigPath(), PROPERTY_FILENAME);
			String oldProp = readProp(oldPropFile, TRACKING_ENABLED );
			if( null != oldProp ) {
				Properties newProps = new Properties();
				// Only TRACKING_ENABLED is carried over from the old file.
				newProps.put(TRACKING_ENABLED, oldProp);
				saveProps(newProps);
			}
		} catch (NullPointerException npe) {
			//Nop: nothing to upgrade from
		}
	}

	private String readProp( File propFile, String prop ) {
		String returnPropStr = null;

		if( propFile.exists() ) {
			try {
				Properties oldProps = new Properties();
				try (FileInputStream oldPropStream = new FileInputStream(propFile)) {
					oldProps.load(oldPropStream);
				}
				returnPropStr = oldProps.getProperty(prop);
			} catch (FileNotFoundException fnfe) {
				//Not going to happen.
			} catch (IOException ioe) {
				//Not going to happen.
			}
		}

		return returnPropStr;
	}
   
	/**
	 * Determine the configuration path used in 9.2 where the workspace always resides
	 * under the Eclipse install.
	 */
	public static String getPre10ConfigPath(){
		String configPath = null;
		try {
			// Four levels above the configuration directory. For example,
			// /opt/ide/x/y/eclipse/configuration gives /opt/ide, then the fixed suffix is
			// appended. Fewer than four parents throws NullPointerException and returns null.
			configPath = urlToDir(Platform.getConfigurationLocation().getURL()).getParentFile().getParentFile().getParentFile().getParentFile().getPath();
			configPath = configPath + fileSeparator + "workshop92" + fileSeparator + "workshop4WP" + fileSeparator + "eclipse" + fileSeparator + "configuration" + fileSeparator + "com.bea.wlw.usagetrack.startup"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (NullPointerException npe) {
			//Nothing we can do, expected if the converted workspace did not use a sub-directory under the installation
		} catch (IOException ioe) {
		}
		return configPath;
	}

	public static File getPluginConfiguration() throws IOException {
		File installation = null;
		final URL installLocURL = Platform.getConfigurationLocation().getURL();
		// Under a PDE launch the bundle's own root directory holds the settings. Otherwise a
		// subdirectory named after the plugin ID under the configuration location is used.
		if( installLocURL.toString().contains("org.eclipse.pde.core")) {
			installation = getPluginInstallation();
		} else {
			final URL pluginUrl = new URL( installLocURL.toString() + fileSeparator + ID );
			installation = urlToDir(pluginUrl);
		}
		return installation;
	}
	
	public static File getPluginInstallation() throws IOException {
		File installation = null;
		Bundle bundle = Platform.getBundle(ID);
		if( null != bundle ) {
			URL rootDir = FileLocator.find(bundle, new Path("/"), null);
			URL localURL = FileLocator.toFileURL(rootDir);
			installation = urlToDir( localURL );
		} else {
			log( null, "Unable to retrieve plug-in bundle from Platform" );
		}

		return installation;
	}
	
	private static File urlToDir( URL theUrl ) throws IOException{
		// Create the directory if it does not exist yet
		File file = new File( theUrl.getFile() );
		if( !file.exists() ) {
			// mkdir creates only the last path element and its result is ignored. The File is
			// returned whether or not the directory exists.
			file.mkdir();
		}
		return file;
	}

}
