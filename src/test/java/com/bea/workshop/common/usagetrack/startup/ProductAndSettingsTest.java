/*
 * Checks how the trackable product is chosen and how the settings file is kept. The product test
 * clears the cached choice through reflection and listens to the platform log, so the choice and
 * its log entry both happen again inside the test. The settings test writes unrelated keys beside
 * the tracking choice, then deletes the file to make the plug-in read the older file instead.
 */
package com.bea.workshop.common.usagetrack.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.bea.workshop.common.usagetrack.startup.UsageTrackStartupPlugin.TrackingState;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;

/**
 * Jobs 7 to 9: the trackable product chosen by priority, the settings file and the log.
 */
public class ProductAndSettingsTest {
	@Test
	public void highestValidPriorityWinsAndAnInvalidOneIsLogged() throws Exception {
		// forget the product chosen at start, so that its choice and log entry happen here
		Field chosen = TrackableProduct.class.getDeclaredField("_trackableProduct"); //$NON-NLS-1$
		// The field is static, so set() takes a null target.
		chosen.setAccessible(true);
		chosen.set(null, null);
		// A copy-on-write list is used because the log listener may add entries on another thread
		// while waitFor reads them.
		List<String> logged = new CopyOnWriteArrayList<String>();
		ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
		Platform.addLogListener(listener);
		try {
			// Of the contributed products, the one with the highest valid priority is expected,
			// here "Ten".
			TrackableProduct product = TrackableProduct.getTrackableProduct();
			assertEquals("Ten", product.getProductName()); //$NON-NLS-1$
			assertEquals("10.0", product.getProductVersion()); //$NON-NLS-1$
			assertEquals("b10", product.getProductBuildId()); //$NON-NLS-1$
			// The log entry can arrive after the call returns, so it is polled for.
			Ui.waitFor("the log entry", () -> logged.contains("Ignoring product (Bad) with invalid priority: abc")); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// Removed in finally so the listener doesn't keep collecting log entries during later
			// tests.
			Platform.removeLogListener(listener);
		}
	}

	@Test
	public void settingsKeepOtherKeysAndTakeTheOldChoiceWhenMissing() throws Exception {
		UsageTrackStartupPlugin plugin = UsageTrackStartupPlugin.getDefault();
		File dir = UsageTrackStartupPlugin.getPluginConfiguration();
		// The settings folder is expected to be the configuration location plus the plug-in ID.
		assertEquals(new File(Platform.getConfigurationLocation().getURL().getFile(), UsageTrackStartupPlugin.ID), dir);
		plugin.setGlobalProp("other", "kept"); //$NON-NLS-1$ //$NON-NLS-2$
		plugin.setTrackingState(TrackingState.OFF);
		// Storing the tracking state rewrites the file without dropping the unrelated key.
		assertEquals("kept", Ui.storedProps().getProperty("other")); //$NON-NLS-1$ //$NON-NLS-2$

		File old = new File(UsageTrackStartupPlugin.getPre10ConfigPath(), UsageTrackStartupPlugin.PROPERTY_FILENAME);
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), "trackingEnabled=ON\nother=old\n".getBytes()); //$NON-NLS-1$
		// With the current file gone, the next read has to fall back to the file in the older
		// configuration path.
		assertTrue(new File(dir, UsageTrackStartupPlugin.PROPERTY_FILENAME).delete());
		assertEquals(TrackingState.ON, plugin.getTrackingState());
		assertEquals("ON", Ui.storedProps().getProperty(UsageTrackStartupPlugin.TRACKING_ENABLED)); //$NON-NLS-1$
		// Only the choice is carried over: the older file's "other" key is not copied, so the
		// lookup returns its null default.
		assertNull(plugin.getGlobalProp("other", null)); //$NON-NLS-1$
	}
}
