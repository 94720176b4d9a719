package cn.privodor.happibox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.SparseArray;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.privodor.happibox.common.Constants;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.server.DiaryServer;
import cn.privodor.happibox.task.APIRequest;
import cn.privodor.happibox.task.OnlineLoginTask;

/**
 * Base of the job tests: the server replacement on a free port of this machine, Constants.HTTP_HOST
 * pointing at it, a fresh netdisk folder, and the app's singletons cleared so that each test starts
 * on its own application and databases.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Context ctx;

	@Before
	public void startServer() throws Exception {
		resetSingletons();
		System.setProperty("pcs.root", Files.createTempDirectory("pcs").toString());
		Constants.HTTP_HOST = "http://localhost:" + DiaryServer.start(0) + "/";
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		DiaryServer.stop();
	}

	/** Nulls every static field of the app's own classes that holds an instance of the app (the singletons). */
	protected static void resetSingletons() throws Exception {
		String[] packages = { "data", "db", "task", "common", "lib", "widget", "activity" };
		for (String pkg : packages) {
			File dir = new File(AppTest.class.getResource("/cn/privodor/happibox/" + pkg).toURI());
			for (String name : dir.list()) {
				if (!name.endsWith(".class")) continue;
				Class<?> c = Class.forName("cn.privodor.happibox." + pkg + "." + name.replace(".class", ""));
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					if (!Modifier.isStatic(m) || f.getType().isPrimitive()) continue;
					f.setAccessible(true);
					Object value = f.get(null);
					if (value instanceof SparseArray) ((SparseArray<?>) value).clear();
					else if (!Modifier.isFinal(m) && value != null
							&& value.getClass().getName().startsWith("cn.privodor.happibox")) f.set(null, null);
				}
			}
		}
	}

	/** Runs the main looper until the condition holds (AsyncTasks work on background threads). */
	protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(25);
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** Lets queued work run for a while. */
	protected static void idle(int millis) throws InterruptedException {
		for (int i = 0; i < millis / 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	/** Registers an account on the server replacement, as RegisterActivity does. */
	protected void register(String email, String password) {
		APIRequest request = new APIRequest(ctx, "register_user");
		request.addParam("login_email", email);
		request.addParam("login_password", password);
		request.addParam("no_default_book", "1");
		request.getJSONResponse();
	}

	/** Registers and logs in through the app's own OnlineLoginTask; answers the user id. */
	protected int registerAndLogin(String email, String password) throws Exception {
		register(email, password);
		PreferenceAdapter.getInstance(ctx).setFirstUse(false);
		final boolean[] done = new boolean[1];
		OnlineLoginTask task = new OnlineLoginTask(ctx, email, password);
		task.setOnlineLoginListener(new OnlineLoginTask.OnlineLoginListener() {
			public void onSuccess() { done[0] = true; }
			public void onLoginError(int errCode, String errMsg) { throw new AssertionError(errMsg); }
			public void onConnectionFail() { throw new AssertionError("connection failed"); }
		});
		task.execute();
		waitUntil("login", () -> done[0]);
		return PreferenceAdapter.getInstance(ctx).getCurrentUserID();
	}
}
