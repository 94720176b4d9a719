/*
 * Drives a first launch from start to finish in Robolectric. The launcher intent resolves to
 * StartActivity, the intro is swiped to its last page, and then login attempts run through the
 * login helper, which waits for a toast as the sign that an answer has arrived. A refused login
 * starts nothing. A good one starts LoadActivity, and its RESULT_OK is handed back to
 * StartActivity so that it moves on to MainActivity. The account must already be registered on the
 * test server before the launcher runs.
 */
package cn.privodor.happibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.brivotor.recollection.R;
import cn.privodor.happibox.activity.LoadActivity;
import cn.privodor.happibox.activity.MainActivity;
import cn.privodor.happibox.activity.StartActivity;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.widget.IntroduceView;

/** The start job: launcher, login against the server, loading screen, home screen. */
public class StartTest extends AppTest {

	/**
	 * Fills the form, presses login and blocks until a toast appears. It returns the intent
	 * StartActivity started next, or null when nothing was started.
	 */
	private Intent login(StartActivity start, String email, String password) throws Exception {
		((EditText) start.findViewById(R.id.login_email_input)).setText(email);
		((EditText) start.findViewById(R.id.login_password_input)).setText(password);
		// Clearing old toasts matters here: without it, the toast from an earlier attempt would
		// satisfy the wait at once.
		ShadowToast.reset();
		start.findViewById(R.id.login_button).performClick();
		waitUntil("an answer", () -> ShadowToast.getLatestToast() != null);
		return shadowOf(start).getNextStartedActivity();
	}

	@Test
	public void launcherLogsInAndReachesHome() throws Exception {
		register("amy@example.com", "secret1");
		Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
		// The intro view is the first child of the content frame, and its pager is the intro's own
		// first child.
		IntroduceView intro = (IntroduceView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		((ViewPager) intro.getChildAt(0)).setCurrentItem(2); // the first-use intro, swiped to its end
		start.findViewById(R.id.start_use).performClick();

		// An empty email is refused with its own toast and starts no activity.
		assertNull(login(start, "", "secret1"));
		assertEquals(ctx.getString(R.string.please_input_email), ShadowToast.getTextOfLatestToast());
		// A wrong password also leaves the next started intent null.
		assertNull(login(start, "amy@example.com", "wrong"));

		Intent load = login(start, "amy@example.com", "secret1");
		assertEquals(LoadActivity.class.getName(), load.getComponent().getClassName());
		assertEquals("amy@example.com", PreferenceAdapter.getInstance(ctx).getCurrentUserEmail());
		ActivityController<LoadActivity> loading = Robolectric.buildActivity(LoadActivity.class, load).setup();
		// LoadActivity finishes itself when loading is done, so isFinishing marks the end of the
		// load.
		waitUntil("loading", () -> loading.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(loading.get()).getResultCode());

		// Robolectric does not pass results between activities by itself, so LoadActivity's result
		// is delivered by hand; this is what makes StartActivity start MainActivity.
		shadowOf(start).receiveResult(load, Activity.RESULT_OK, null);
		Intent main = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, main).setup();
	}
}
