package at.welrefen.lindeonline;

import java.io.File;
import java.net.BindException;

import stubserver.StubServer;

/** Shared test set-up: the local server replacement from stubs/ on the port the shipped config names. */
public final class TestEnv {
	public static final int PORT = 18080;
	private static StubServer server;

	private TestEnv() {
	}

	/** Starts the stub server once for the whole test run (a fresh one after {@link #restartServer()}). */
	public static synchronized StubServer server() {
		if(server == null) {
			try {
				server = StubServer.start(PORT, new File("stubs/data"));
			}
			catch(Exception e) {
				if(!(e instanceof BindException)) {
					throw new IllegalStateException(e);
				}
			}
		}
		return server;
	}

	/** Runs the main looper until the condition holds (work of background threads posted back to it), 10 s at most. */
	public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for(int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Stops the stub server so that the next {@link #server()} starts one with fresh state. */
	public static synchronized void restartServer() {
		if(server != null) {
			server.stop();
			server = null;
		}
		server();
	}
}
