package at.welrefen.lindeonline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = ShellScratchProbeTest.ProbeApp.class)
public class ShellScratchProbeTest {
	public static class ProbeApp extends XaverApplication {
		@Override public void onCreate() {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
			super.onCreate();
		}
	}
	@Test
	public void probe() throws Exception {
		System.out.println("PROBE storageDir=" + XaverApplication.storageDir + " exists=" + (XaverApplication.storageDir != null && XaverApplication.storageDir.exists()));
		System.out.println("PROBE state=" + Environment.getExternalStorageState());
		System.out.println("PROBE config=" + XaverApplication.getConfig());
		System.out.println("PROBE deviceType=" + XaverApplication.deviceType + " version=" + XaverApplication.appVersionCode);
		ActivityController<LoginSplashActivity> c = Robolectric.buildActivity(LoginSplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("PROBE dialog=" + d + " showing=" + (d != null && d.isShowing()));
		LoginSplashActivity a = c.get();
		a.startAppUpdates();
		for (int i = 0; i < 50; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
		System.out.println("PROBE container=" + a.findViewById(R.id.login_container).getVisibility());
		System.out.println("PROBE files=" + java.util.Arrays.toString(XaverApplication.storageDir.list()));
		Intent next = shadowOf(a).getNextStartedActivity();
		System.out.println("PROBE next=" + next);
	}
}
