/*
 * Stand-in for the Android host's part that Robolectric leaves out: it creates WXService once and
 * hands its binder to every bindService, lets time pass on the main looper while background work
 * (HTTP, XMPP) answers, lets media play, follows the activities that the app starts and saves a screen as PNG.
 */
package wxhost;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lordevex.wx.main.activiy.Register;
import com.lordevex.wx.service.WXService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

public class Host {

	private static ServiceController<WXService> services;

	public static WXService startServices() {
		Application app = RuntimeEnvironment.getApplication();
		// every sound (R.raw.office, voice clips) plays for a second, as Android's media player would
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		services = Robolectric.buildService(WXService.class).create();
		WXService service = services.get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, WXService.class), service.onBind(new Intent(Register.LOGIN_ACTION)));
		return service;
	}

	/**
	 * Destroys the service as the end of the app's process does: it leaves the static listener lists,
	 * stops a login under way and logs out, so nothing of it acts in the next run of the same JVM.
	 */
	public static void stopServices() {
		if (services != null) {
			services.destroy();
			services = null;
		}
	}

	/** Lets the main looper run for about the given time while other threads work. */
	public static void settle(long millis) {
		for (long t = 0; t < millis; t += 100) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		for (long t = 0; t < millis; t += 100) {
			if (condition.getAsBoolean()) {
				return true;
			}
			settle(100);
		}
		return condition.getAsBoolean();
	}

	/** The activity that the app started next, created and resumed as the host does. */
	public static Activity next(Activity from, long millis) throws ClassNotFoundException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = Shadows.shadowOf(from.getApplication()).getNextStartedActivity()) != null, millis);
		return next[0] == null ? null : start(next[0]);
	}

	public static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// the resumed activity's window gets the focus, as on a device
		return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
	}

	public static File save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
