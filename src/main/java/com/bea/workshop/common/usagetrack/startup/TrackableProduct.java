/*
 * Identifies the product that usage tracking reports on by scanning contributions to its extension
 * point and keeping the product element with the highest numeric priority. The result is computed
 * once and cached in a static field, so later calls return the same object. When no element
 * qualifies, the shared NO_TRACKABLE_PRODUCT sentinel is returned, and callers detect it by
 * comparing against it.
 */
package com.bea.workshop.common.usagetrack.startup;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class TrackableProduct {
	private static final String TRACKABLE_PRODUCT_EXTENSION_POINT_ID = "com.bea.workshop.common.usagetrack.startup.TrackableProduct";
	private static final String PRODUCT_ELT = "product";
	private static final String NAME_ATTR = "name";
	private static final String VERSION_ATTR = "version";
	private static final String BUILD_ID_ATTR = "buildId";
	private static final String PRIORITY_ATTR = "priority";
	
	private final String name;
	private final String version;
    private final String buildId;
    /**
     * Filled on the first call to getTrackableProduct and reused afterwards; it may hold the
     * NO_TRACKABLE_PRODUCT sentinel.
     */
    private static TrackableProduct _trackableProduct;
    
    /**
     * Sentinel with all-null fields; since equals is not overridden here, comparisons against it
     * are by identity.
     */
    public static final TrackableProduct NO_TRACKABLE_PRODUCT = new TrackableProduct(null, null, null);
    
	private TrackableProduct( final String name, final String version, final String buildId ) {
		this.name = name;
		this.version = version;
        this.buildId = buildId;
	}
	
	public static TrackableProduct getTrackableProduct() {
		if (_trackableProduct != null) {
			return _trackableProduct;
		}
		
		_trackableProduct = createFromExtension();

		return _trackableProduct;
	}
	
	/*
	 * Gets the information about the trackable product extension with the highest priority contributed to
	 * the extension point attribute
	 * "com.bea.workshop.common.usagetrack.startup.TrackableProduct".  If no such extension exists,
	 * values of "unknown" are used.
	 */
	private static TrackableProduct createFromExtension() {
        // Starting at -1 means only priorities of 0 or above can win; e.g. priorities 3, 7, 5
        // select the element with 7, and on a tie the first seen is kept because the test is
        // strictly greater.
        int highestProductPriority = -1;
        String name = "unknown"; //$NON-NLS-1$
        String version = "unknown"; //$NON-NLS-1$
        String buildId = "unknown"; //$NON-NLS-1$
        
        IExtensionRegistry extensionReg = Platform.getExtensionRegistry();
        final IConfigurationElement[] contributions = extensionReg.getConfigurationElementsFor( TRACKABLE_PRODUCT_EXTENSION_POINT_ID );
        
        
        for (IConfigurationElement elt : contributions) {
        	if( elt.getName().equals(PRODUCT_ELT) ) {
        		final String productName = elt.getAttribute(NAME_ATTR);
        		final String priorityString = elt.getAttribute(PRIORITY_ATTR);
        		// Elements without a priority attribute are never chosen.
        		if( priorityString != null ) {
        			try {
        				final int thisProductPriority = Integer.parseInt(priorityString);
        				if( thisProductPriority > highestProductPriority ) { //new highest
        					name = productName;
        					version = elt.getAttribute(VERSION_ATTR);
        					buildId = elt.getAttribute(BUILD_ID_ATTR);
        					highestProductPriority = thisProductPriority;
        				}
        			} catch (NumberFormatException nfe) {
        				UsageTrackStartupPlugin.log(nfe, "Ignoring product (" + productName + ") with invalid priority: " + priorityString); //$NON-NLS-1$ //$NON-NLS-2$
        			}
        		}
        	}
        }

        // Only the name decides absence: if the winning element lacks a name attribute, name
        // becomes null, which is not "unknown", so a product with a null name is returned.
        if( "unknown".equals(name)) { //$NON-NLS-1$
        	//nothing claimed to be the trackable product
        	//return a value representing the absence of a trackable product
        	return NO_TRACKABLE_PRODUCT;
        }
		return new TrackableProduct( name, version, buildId );
	}
	
	public String getProductName() {
	    return name;
	}
	
	public String getProductVersion() {
		return version;
	}
	
    public String getProductBuildId() {
        return buildId;
    }
}
