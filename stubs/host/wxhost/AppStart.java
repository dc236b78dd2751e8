/*
 * Stand-in for the Android host: starts the backend stand-in, launches the manifest's launcher
 * activity under Robolectric, follows the app from screen to screen until it settles, prints each
 * activity's name and saves a PNG of each screen under target/screens/.
 * Run by stubs/host/start.sh (mvn test -Dtest=AppStart).
 */
package wxhost;

import android.app.Activity;
import android.content.Intent;

import com.lordevex.wx.main.activiy.SplashActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import wxstub.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Backend backend = Backend.start(8090);
		try {
			File dir = new File(System.getProperty("build.dir", "target"), "screens");
			Host.startServices();
			Activity activity = Host.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
					SplashActivity.class));
			for (int n = 1; activity != null && n <= 10; n++) {
				System.out.println("Activity: " + activity.getClass().getName());
				Host.settle(1000);
				System.out.println("Screen: " + Host.save(activity,
						new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png")));
				activity = Host.next(activity, 5000);
			}
		} finally {
			backend.stop();
		}
	}
}
