package at.welrefen.lindeonline.update;

import static org.junit.Assert.*;

import android.os.Environment;
import android.provider.Settings;
import android.util.Xml;

import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.UserDataStore;
import at.welrefen.lindeonline.login.LoginTask;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

@RunWith(RobolectricTestRunner.class)
@Config(application = ScratchProbeTest.ProbeApp.class)
public class ScratchProbeTest {
	public static class ProbeApp extends XaverApplication {
		@Override public void onCreate() {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
			super.onCreate();
		}
	}
	@Test
	public void probe() throws Exception {
		System.out.println("storageDir=" + XaverApplication.storageDir);
		stubserver.StubServer server = stubserver.StubServer.start(18080, new File("stubs/data"));
		try {
			System.out.println("COPY=" + XaverApplication.copyAssetsIfNeeded(RuntimeEnvironment.getApplication()));
			System.out.println("FILES=" + java.util.Arrays.toString(XaverApplication.storageDir.list()));
			UserDataStore.setValue("login", "anna");
			UserDataStore.setValue("password", "anna-pass");
			LoginTask lt = new LoginTask(RuntimeEnvironment.getApplication(), 0);
			lt.requestLogin();
			System.out.println("LOGIN state=" + lt.result.state + " ex=" + lt.result.exception + " msg=" + lt.result.message);
			for (Products.Product p : Products.getAllProducts()) System.out.println("PRODUCT " + p.id + " type=" + p.type + " v=" + p.currVersion + " installed=" + p.isInstalled());
			UpdateResult r = new UpdateChecker(RuntimeEnvironment.getApplication(), "7", true).fetchUpdates();
			System.out.println("UPDATE err=" + (r.error == null ? null : r.error.exception + "/" + r.error.message) + " n=" + r.updates.size() + (r.updates.isEmpty() ? "" : " st=" + r.updates.get(0).updateStatus + " files=" + r.updates.get(0).files.size()));
		} finally {
			server.stop();
		}
	}
}
