package com.jalvivo.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;

import com.jalvivo.andriodwrapper.Host;
import com.nitgen.SDK.AndroidBSP.NBioBSPJNI;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example caller under Robolectric as Android and the user would: the reader plugged in,
 * the finger named by -Dfinger (default example/finger.png) on it, the certificate server replacement
 * running, the app started, the USB permission allowed, and BeginCapture's 4 s let pass.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void start() throws Exception {
		Host.certificateServer();
		NBioBSPJNI.finger = BitmapFactory.decodeFile(System.getProperty("finger", "example/finger.png"));
		UsbDevice reader = Host.attachReader(false);

		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		Host.grant(activity, reader);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));

		activity.finished.await(60, TimeUnit.SECONDS);
	}
}
