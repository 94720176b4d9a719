/*
 * Boots the app's launcher activity under Robolectric and prints the visible text of every screen
 * it builds. When an email system property is given, it gets past the intro pager and fills in and
 * submits the login form. It then waits for the activity that starts, runs it until it finishes,
 * hands its result code back to the start activity and shows whatever that activity starts next.
 * Nothing runs the main looper on its own: idle() drains it and then sleeps 25 ms, and next()
 * polls the start activity's shadow for started intents.
 */
package cn.privodor.happibox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.brivotor.recollection.R;
import cn.privodor.happibox.widget.IntroduceView;

/**
 * Starts the app the way Android does, with Robolectric as its host: the manifest's LAUNCHER
 * activity against the server at Constants.HTTP_HOST (the server replacement, see README).
 * With -Demail=... -Dpassword=... it logs in and follows the app to the screen it reaches,
 * printing each screen's text. Not a test: run it with mvn test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Activity start = show(intent);
		String email = System.getProperty("email");
		// Without an email property the run ends once the first screen is printed.
		if (email == null) return;
		View content = ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		// Only when the first content view is the intro is its pager set to index 2 and start_use
		// clicked. Otherwise the login fields are looked up on the same activity directly.
		if (content instanceof IntroduceView) {
			((ViewPager) ((IntroduceView) content).getChildAt(0)).setCurrentItem(2);
			start.findViewById(R.id.start_use).performClick();
		}
		((TextView) start.findViewById(R.id.login_email_input)).setText(email);
		((TextView) start.findViewById(R.id.login_password_input)).setText(System.getProperty("password", ""));
		start.findViewById(R.id.login_button).performClick();
		Intent load = next(start);
		if (load != null) {
			Activity loading = show(load);
			// This waits up to 400 rounds, about 10 s of sleeps, for the loading screen to finish.
			// receiveResult then delivers its result code, with no data intent, to the start
			// activity as a return from it would.
			for (int i = 0; i < 400 && !loading.isFinishing(); i++) idle();
			shadowOf(start).receiveResult(load, shadowOf(loading).getResultCode(), null);
			Intent main = next(start);
			if (main != null) show(main);
		}
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Returns the first intent the activity starts within 400 idle rounds, or null.
	 * getNextStartedActivity removes the intent it returns, so each started intent is seen once.
	 */
	private static Intent next(Activity activity) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) return next;
		}
		return null;
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(25);
	}

	/**
	 * The intent must name an explicit component. Its class is loaded by name and taken through
	 * setup (create, start, resume) before its text is printed.
	 */
	private static Activity show(Intent intent) throws ClassNotFoundException {
		return show(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get());
	}

	private static Activity show(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		System.out.println("== " + activity.getClass().getSimpleName() + ":" + text);
		return activity;
	}

	/**
	 * Walks the views depth-first. A view that is not VISIBLE is skipped along with its whole
	 * subtree. Every non-empty TextView, including buttons and edit fields, adds its text in
	 * brackets, so two labels a and b give " [a] [b]".
	 */
	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
	}
}
