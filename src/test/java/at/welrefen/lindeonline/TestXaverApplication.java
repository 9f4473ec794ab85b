package at.welrefen.lindeonline;

import android.os.Environment;
import android.provider.Settings;

import at.welrefen.lindeonline.database.DatabaseHolder;
import at.welrefen.lindeonline.database.DatabaseManager;
import at.welrefen.lindeonline.util.DownloadManager;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric creates this instead of XaverApplication (it looks for "Test" + the application's name).
 * It plays the device's part before the app starts: mounted external storage and an ANDROID_ID.
 */
public class TestXaverApplication extends XaverApplication {
	public static final String ANDROID_ID = "5a1e7b3c9d2f4e60";

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		// every test is a new start of the app: singletons of an earlier test still point at its storage
		ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
		ReflectionHelpers.setStaticField(DatabaseHolder.class, "helper", null);
		ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
		super.onCreate();
	}
}
