/*
 * Robolectric test that checks the manifest's application class is XaverApplication and that
 * LoginSplashActivity, driven through its start-up lifecycle, contains the splash image view.
 */
package at.welrefen.lindeonline;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void applicationAndLauncherStartFromTheManifest() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof XaverApplication);
		// setup() runs create, start and resume and makes the activity visible, so its layout is
		// inflated.
		LoginSplashActivity activity = Robolectric.buildActivity(LoginSplashActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.splash_image));
	}
}
