/*
 * Checks how SetApplicationContext handles the reader's USB permission. A reader that is already
 * attached gets a permission request, and its interface is taken once Host.grant answers. A reader
 * attached later is asked for when the attach broadcast arrives. A plain Application context is
 * refused.
 */
package com.jalvivo.andriodwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbPermissionTest {

	Host host;
	JalviVoWrapper wrapper;

	@Before
	public void setUp() {
		// These static fields outlive each wrapper, so they are cleared first; otherwise a request
		// left by an earlier test would make the null checks meaningless.
		JalviVoWrapper.mPermissionIntent = null;
		JalviVoWrapper.mInterface = null;
		host = Robolectric.buildActivity(Host.class).setup().get();
		wrapper = new JalviVoWrapper(host);
	}

	@Test
	public void attachedReaderIsAskedForAndOpenedWhenGranted() throws Exception {
		UsbDevice reader = Host.attachReader(false);

		assertTrue(wrapper.SetApplicationContext(host));
		assertNotNull(JalviVoWrapper.mPermissionIntent);

		Host.grant(host, reader);
		assertEquals(reader.getInterface(0), JalviVoWrapper.mInterface);
	}

	@Test
	public void readerAttachedLaterIsAskedFor() {
		assertTrue(wrapper.SetApplicationContext(host));
		// No reader is attached yet, so no request has been made.
		assertNull(JalviVoWrapper.mPermissionIntent);

		UsbDevice reader = Host.attachReader(false);
		host.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(JalviVoWrapper.mPermissionIntent);
	}

	@Test
	public void contextThatIsNoActivityIsRefused() {
		assertFalse(wrapper.SetApplicationContext(RuntimeEnvironment.getApplication()));
	}
}
