package cn.privodor.happibox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.privodor.happibox.common.Constants;
import cn.privodor.happibox.common.NetworkManager;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.server.DiaryServer;
import cn.privodor.happibox.task.APIRequest;
import cn.privodor.happibox.task.OnlineLoginTask;
import cn.privodor.happibox.task.SyncTask;
import cn.privodor.happibox.widget.SyncDialog;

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
		// Singletons are cleared before anything else, so the getInstance calls below build fresh
		// objects on this test's application instead of reusing the previous test's.
		resetSingletons();
		// Every test gets its own new temporary directory as the netdisk root, so files from an
		// earlier test are never seen.
		System.setProperty("pcs.root", Files.createTempDirectory("pcs").toString());
		// Port 0 lets the server take any free port; the chosen port is returned. The host must be
		// set before any APIRequest is built.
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
			// new File(URI) accepts only file: URIs, so this works only while the app's classes
			// sit in directories, not inside a jar.
			File dir = new File(AppTest.class.getResource("/cn/privodor/happibox/" + pkg).toURI());
			for (String name : dir.list()) {
				if (!name.endsWith(".class")) continue;
				Class<?> c = Class.forName("cn.privodor.happibox." + pkg + "." + name.replace(".class", ""));
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					if (!Modifier.isStatic(m) || f.getType().isPrimitive()) continue;
					f.setAccessible(true);
					Object value = f.get(null);
					// A SparseArray is emptied in place, even when the field is final. Other final
					// fields are left alone.
					if (value instanceof SparseArray) ((SparseArray<?>) value).clear();
					else if (!Modifier.isFinal(m) && value != null
							&& value.getClass().getName().startsWith("cn.privodor.happibox")) f.set(null, null);
				}
			}
		}
	}

	/** Runs the main looper until the condition holds (AsyncTasks work on background threads). */
	protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// 400 rounds of 25 ms give about ten seconds before the test fails.
		for (int i = 0; i < 400; i++) {
			// Running the main looper delivers posted callbacks such as onPostExecute, which set
			// the flags polled here.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(25);
		}
		// One last check after the loop, so a condition that became true during the final sleep
		// still passes.
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** Lets queued work run for a while. */
	protected static void idle(int millis) throws InterruptedException {
		// millis / 25 rounds down: idle(60) runs two rounds, and anything under 25 runs none.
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
		// A one-element array lets the anonymous listener set a flag that the lambda below reads.
		final boolean[] done = new boolean[1];
		OnlineLoginTask task = new OnlineLoginTask(ctx, email, password);
		task.setOnlineLoginListener(new OnlineLoginTask.OnlineLoginListener() {
			public void onSuccess() { done[0] = true; }
			// These errors are thrown on the main looper inside waitUntil, so they fail the
			// running test.
			public void onLoginError(int errCode, String errMsg) { throw new AssertionError(errMsg); }
			public void onConnectionFail() { throw new AssertionError("connection failed"); }
		});
		task.execute();
		waitUntil("login", () -> done[0]);
		return PreferenceAdapter.getInstance(ctx).getCurrentUserID();
	}

	/** Syncs through the app's SyncDialog and waits for its end; a failed sync fails the test. */
	protected void sync(Activity a) throws Exception {
		final boolean[] done = new boolean[1];
		SyncDialog d = new SyncDialog(a);
		d.setSyncListener(new SyncTask.SyncListener() {
			public void onPreExecute() {}
			public void onProgressUpdate(String... v) {}
			public void onSuccess() {}
			public void onFail(int code, String msg) { throw new AssertionError(msg); }
			public void onPostExecute() { done[0] = true; }
		});
		d.start();
		waitUntil("the sync", () -> done[0]);
	}

	/** A page of the server, as a browser fetches it. */
	protected static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Takes the device off the network. */
	protected void offline() {
		// A null active network means no connection. NetworkManager is then refreshed so it stops
		// reporting its previous state.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NetworkManager.getInstance(ctx).refreshNetworkInfo();
	}

	/** Another user, ben@example.com, with a book "bbenbook" of his own on the server; answers his login result. */
	protected JSONObject benWithBook() throws Exception {
		register("ben@example.com", "pw");
		APIRequest login = new APIRequest(ctx, "login");
		login.addParam("login_email", "ben@example.com");
		login.addParam("login_password", "pw");
		// The result carries the user_id and token that authenticate the next request.
		JSONObject ben = login.getJSONResponse().getJSONObject("result");
		APIRequest post = new APIRequest(ctx, "post_book_list");
		post.addParam("user_id", ben.getInt("user_id"));
		post.addParam("token", ben.getString("token"));
		post.addParam("book_list", "[{\"book_uuid\":\"bbenbook\",\"book_name\":\"Ben's\",\"params\":\"{}\",\"delete_flag\":0}]");
		post.getJSONResponse();
		return ben;
	}

	protected static void later(long millis) {
		// idleFor advances the looper's clock, so delayed messages such as a long-press timeout
		// fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static void touch(View target, int action, long down, float x, float y) {
		// Down and up share one down time so the framework treats them as one gesture.
		target.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** A finger held on a point of a view for a second, through the activity's window. */
	protected static void longPress(Activity activity, View view, float x, float y) {
		later(50); // the next frame lays out what changed
		int[] at = new int[2];
		view.getLocationInWindow(at);
		View root = activity.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		// Coordinates are made window-relative and sent to the decor view, so hit-testing picks
		// the target as it would on a device.
		touch(root, MotionEvent.ACTION_DOWN, down, at[0] + x, at[1] + y);
		// One second is held, longer than the platform's long-press timeout.
		later(1000);
		touch(root, MotionEvent.ACTION_UP, down, at[0] + x, at[1] + y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void longPressRow(Activity activity, ListView list, int row) {
		// getChildAt counts only visible children, so the first visible position is subtracted. A
		// row that is not on screen gives null.
		View child = list.getChildAt(row - list.getFirstVisiblePosition());
		longPress(activity, child, child.getWidth() / 2f, child.getHeight() / 2f);
	}
}
