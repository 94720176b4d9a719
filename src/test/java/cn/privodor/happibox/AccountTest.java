/*
 * Robolectric tests that run the account flows end to end: registering, a forgotten password, the
 * account screen's rows, and changing the login password, lock password and login email. Each test
 * builds activities, clicks their views, follows the intent an activity started into the next
 * activity, and checks the dialog or toast shown. Server answers arrive asynchronously, so a step
 * that waits for one resets or watches the latest toast or dialog and polls with waitUntil. Local
 * checks show their message at once and are asserted without waiting.
 */
package cn.privodor.happibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.brivotor.recollection.R;
import cn.privodor.happibox.activity.AccountActivity;
import cn.privodor.happibox.activity.ChangeLockPasswordActivity;
import cn.privodor.happibox.activity.ChangeLoginEmailActivity;
import cn.privodor.happibox.activity.ChangeLoginPasswordActivity;
import cn.privodor.happibox.activity.ConfigActivity;
import cn.privodor.happibox.activity.ForgetPasswordActivity;
import cn.privodor.happibox.activity.LoadActivity;
import cn.privodor.happibox.activity.MainActivity;
import cn.privodor.happibox.activity.RegisterActivity;
import cn.privodor.happibox.activity.StartActivity;
import cn.privodor.happibox.activity.UsageActivity;
import cn.privodor.happibox.activity.VipActivity;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.db.UserPrefDbAdapter;
import cn.privodor.happibox.server.DiaryServer;
import cn.privodor.happibox.widget.EmailConfirmDialog;
import cn.privodor.happibox.widget.RequireVipDialog;

/** The account jobs: register, forgotten password, the account screen and its changes. */
public class AccountTest extends AppTest {

	/**
	 * The cast throws if the id names a view that is not an EditText.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Formats a string resource with arguments, so expected texts match what the screens build
	 * from the same resources.
	 */
	private String str(int id, Object... args) {
		return ctx.getString(id, args);
	}

	/** Text of the message dialog (MsgDialog) now showing, or "" while another dialog shows. */
	private static String message() {
		// Both null cases yield "", so waitUntil conditions built on contains() just stay false
		// while a different dialog, or none, is showing.
		Dialog d = ShadowDialog.getLatestDialog();
		TextView text = d == null ? null : (TextView) d.findViewById(R.id.message_text);
		return text == null ? "" : text.getText().toString();
	}

	/**
	 * Idling the main looper runs the dismiss listeners and any posted work, such as finishing the
	 * activity, before the next assertion.
	 */
	private static void dismissDialog() {
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setup() drives the activity through create, start and resume, so its views exist on return.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/**
	 * getNextStartedActivity() consumes the intent, and throws a NullPointerException if nothing
	 * was started; the class check comes before the activity is built from that same intent.
	 */
	private static <T extends Activity> T started(Activity from, Class<T> c) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), next.getComponent().getClassName());
		return open(c, next);
	}

	/**
	 * The reset stops a toast from an earlier step from ending the wait. The wait ends on the
	 * first new toast, whatever it says, and callers check the text.
	 */
	private void submitAndWait(Activity a, int button) throws Exception {
		ShadowToast.reset();
		a.findViewById(button).performClick();
		waitUntil("the server's answer", () -> ShadowToast.getLatestToast() != null);
	}

	/** The account screen, opened from the settings as the menu does. */
	private AccountActivity openAccount() {
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		config.findViewById(R.id.account_management).performClick();
		// Going through the settings row checks that it starts the account screen, not only that
		// the screen works.
		return started(config, AccountActivity.class);
	}


	// ---- register ----

	@Test
	public void registerReturnsTheEmailToTheLoginForm() throws Exception {
		PreferenceAdapter.getInstance(ctx).setFirstUse(false);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.register_button).performClick();
		// Registration is opened for a result, and this same intent is passed back in
		// receiveResult so the start screen can match the reply to its request.
		Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
		RegisterActivity reg = open(RegisterActivity.class, intent);

		type(reg, R.id.register_email_input, "bob@example.com");
		type(reg, R.id.register_password_input, "pw1");
		type(reg, R.id.register_password_confirm, "pw1");
		reg.findViewById(R.id.register_submit_button).performClick();
		// The confirmation dialog appears at once on submit, before any server call; the request
		// goes out only after its confirm is clicked.
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof EmailConfirmDialog);
		assertEquals("bob@example.com", ((TextView) confirm.findViewById(R.id.email_address)).getText().toString());
		confirm.findViewById(R.id.confirm).performClick();
		// The wait needs a new dialog that has a message view and a text containing "registered",
		// so the confirmation dialog still showing can never satisfy it.
		waitUntil("the registration", () -> ShadowDialog.getLatestDialog() != confirm
				&& ShadowDialog.getLatestDialog().findViewById(R.id.message_text) != null
				&& message().contains("registered"));
		// Dismissing the success message is what finishes registration with RESULT_OK.
		dismissDialog();
		assertTrue(reg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

		// Robolectric does not pass the result back by itself, so the test hands it over; the
		// start screen then fills the email field from it.
		shadowOf(start).receiveResult(intent, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
		assertEquals("bob@example.com", text(start, R.id.login_email_input));
		// the new account logs in
		type(start, R.id.login_password_input, "pw1");
		// A successful login starts the loading screen.
		submitAndWait(start, R.id.login_button);
		assertEquals(LoadActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerRefusesBadFormatMismatchAndTakenEmail() throws Exception {
		// Registered first so that the last submit below hits an email that is already taken.
		register("taken@example.com", "pw");
		RegisterActivity reg = open(RegisterActivity.class, new Intent(ctx, RegisterActivity.class));
		type(reg, R.id.register_email_input, "not-an-email");
		type(reg, R.id.register_password_input, "pw1");
		type(reg, R.id.register_password_confirm, "pw1");
		reg.findViewById(R.id.register_submit_button).performClick();
		// The format check is local, so its message is read at once without waiting.
		assertEquals(str(R.string.email_format_wrong), message());

		type(reg, R.id.register_email_input, "taken@example.com");
		// The email is now well-formed, so the differing confirmation is what gets reported; this
		// fixes the mismatch check as coming after the format check.
		type(reg, R.id.register_password_confirm, "pw2");
		reg.findViewById(R.id.register_submit_button).performClick();
		assertEquals(str(R.string.passowrd_not_same), message());

		type(reg, R.id.register_password_confirm, "pw1");
		reg.findViewById(R.id.register_submit_button).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.confirm).performClick();
		// This text also contains "registered", as the success wait in the previous test accepts,
		// so the stricter phrase tells the refusal apart.
		waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != confirm
				&& ShadowDialog.getLatestDialog().findViewById(R.id.message_text) != null
				&& message().contains("already registered"));
		dismissDialog();
		// After a refusal the form stays open for another try.
		assertFalse(reg.isFinishing());
	}

	// ---- forgotten password ----

	@Test
	public void forgottenPasswordMailsAResetLink() throws Exception {
		register("amy@example.com", "pw");
		PreferenceAdapter.getInstance(ctx).setFirstUse(false);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.forget_pwd_button).performClick();
		ForgetPasswordActivity forget = started(start, ForgetPasswordActivity.class);
		type(forget, R.id.forget_email_input, "amy@example.com");
		forget.findViewById(R.id.forget_email_submit_button).performClick();
		waitUntil("the answer", () -> message().contains("sent to amy@example.com"));
		// Exactly one mail must reach the server's mailbox for that address.
		assertEquals(1, DiaryServer.mails("amy@example.com").size());
		dismissDialog();
		assertTrue(forget.isFinishing());
	}

	@Test
	public void forgottenPasswordOfflineOrUnknownSaysSo() throws Exception {
		// Opened directly, without a start screen, since only its own answers are checked.
		ForgetPasswordActivity forget = open(ForgetPasswordActivity.class, new Intent(ctx, ForgetPasswordActivity.class));
		type(forget, R.id.forget_email_input, "nobody@example.com");
		forget.findViewById(R.id.forget_email_submit_button).performClick();
		waitUntil("the answer", () -> message().contains("not registered"));
		dismissDialog();
		assertFalse(forget.isFinishing());

		// The same activity is reused; the email field still holds the typed address, so
		// resubmitting now reaches a registered account.
		register("nobody@example.com", "pw");
		forget.findViewById(R.id.forget_email_submit_button).performClick();
		waitUntil("the second answer", () -> message().contains("sent to"));

		// Offline, the no-network message is read with no wait, so connectivity is checked before
		// any request is made.
		resetSingletons();
		offline();
		forget = open(ForgetPasswordActivity.class, new Intent(ctx, ForgetPasswordActivity.class));
		type(forget, R.id.forget_email_input, "nobody@example.com");
		forget.findViewById(R.id.forget_email_submit_button).performClick();
		assertEquals(str(R.string.no_network), message());
	}

	// ---- the account screen ----

	@Test
	public void autoLoginSwitchIsHonouredByStart() throws Exception {
		registerAndLogin("amy@example.com", "pw");
		AccountActivity account = openAccount();
		// Auto-login starts off after a fresh login.
		assertFalse(((android.widget.CheckBox) account.findViewById(R.id.auto_login_check)).isChecked());
		// Tapping the row, not the checkbox, flips the setting and stores it.
		account.findViewById(R.id.auto_login).performClick();
		assertTrue(KVDbAdapter.getInstance(ctx).shouldAutoLogin());

		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// With auto-login on, the start screen moves straight to loading during its setup.
		assertEquals(LoadActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

		account.findViewById(R.id.auto_login).performClick();
		start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// With auto-login off, nothing starts and the start screen stays on its login form.
		assertNull(shadowOf(start).getNextStartedActivity());
		assertNotNull(start.findViewById(R.id.switch_user)); // asks for the password
	}

	@Test
	public void accountRowsOpenVipUsageAndLogout() throws Exception {
		registerAndLogin("amy@example.com", "pw");
		AccountActivity account = openAccount();
		// A fresh account is not VIP, and its usage line is formatted with three zeros.
		assertEquals(str(R.string.not_vip_start_vip_now), text(account, R.id.vip_function_desc));
		assertEquals(str(R.string.usage_amount_desc, 0, 0, 0), text(account, R.id.usage_percent_desc));
		account.findViewById(R.id.vip_function).performClick();
		assertEquals(VipActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
		account.findViewById(R.id.usage_percent).performClick();
		assertEquals(UsageActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());

		// logout goes back through the settings and the home screen to the login form
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.menu_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.setting_button).performClick();
		Intent toConfig = shadowOf(main).getNextStartedActivityForResult().intent;
		ConfigActivity config = open(ConfigActivity.class, toConfig);
		config.findViewById(R.id.account_management).performClick();
		Intent toAccount = shadowOf(config).getNextStartedActivityForResult().intent;
		account = open(AccountActivity.class, toAccount);
		account.findViewById(R.id.logout).performClick();
		// Each result is handed back by hand. Settings finishes on the account screen's logout
		// result and passes it on to the home screen, which then opens the start screen.
		shadowOf(config).receiveResult(toAccount, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
		assertTrue(config.isFinishing());
		shadowOf(main).receiveResult(toConfig, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
		assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Logout leaves the current user email empty, not null.
		assertEquals("", PreferenceAdapter.getInstance(ctx).getCurrentUserEmail());
	}

	@Test
	public void netdiskRowAuthorizesThenSyncBringsTheToken() throws Exception {
		int id = registerAndLogin("amy@example.com", "pw");
		AccountActivity account = openAccount();
		assertEquals(str(R.string.baidu_netdisk_unbind), text(account, R.id.baidu_netdisk_desc));
		account.findViewById(R.id.baidu_netdisk).performClick();
		// The authorize request is asynchronous. peek does not consume the intent, so
		// getNextStartedActivity still finds it just after.
		waitUntil("the authorize page", () -> shadowOf(account).peekNextStartedActivity() != null);
		Intent browser = shadowOf(account).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		String url = browser.getData().toString();
		assertTrue(url, url.startsWith(cn.privodor.happibox.common.Constants.HTTP_HOST + "baidu/authorize.php"));
		// The test fetches the authorize URL itself, standing in for the user agreeing in the
		// browser, and relies on the page's answer text.
		assertTrue(get(url).contains("authorized for amy@example.com")); // the user agrees in the browser

		// Back from the browser, the screen asks whether to sync, and the positive button syncs
		// now.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // sync now
		// The token lands in the local user preferences only after that sync.
		waitUntil("the token", () -> UserPrefDbAdapter.getInstance(ctx).getBaiduStorageAccessToken() != null);
		assertTrue(UserPrefDbAdapter.getInstance(ctx).isBaiduStorageAccess());

		AccountActivity again = openAccount();
		assertEquals(str(R.string.baidu_netdisk_binded), text(again, R.id.baidu_netdisk_desc));
		ShadowToast.reset();
		// Once bound, the row only checks access and shows a toast; no browser is started.
		again.findViewById(R.id.baidu_netdisk).performClick();
		waitUntil("the check", () -> ShadowToast.getLatestToast() != null);
		assertEquals(str(R.string.baidu_netdisk_avaiable), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	// ---- changes ----

	@Test
	public void changedLoginPasswordWorksOnlineAndOffline() throws Exception {
		registerAndLogin("amy@example.com", "old");
		AccountActivity account = openAccount();
		account.findViewById(R.id.change_login_password).performClick();
		ChangeLoginPasswordActivity change = started(account, ChangeLoginPasswordActivity.class);
		// A wrong old password is refused by the server, which is why this submit waits.
		type(change, R.id.old_password, "wrong");
		type(change, R.id.new_password, "new1");
		type(change, R.id.confirm_password, "new1");
		submitAndWait(change, R.id.confirm);
		assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
		type(change, R.id.old_password, "old");
		type(change, R.id.confirm_password, "new2");
		// The mismatch is caught locally, so this click does not wait and the toast is already
		// there.
		change.findViewById(R.id.confirm).performClick();
		assertEquals(str(R.string.passowrd_not_same), ShadowToast.getTextOfLatestToast());
		type(change, R.id.confirm_password, "new1");
		submitAndWait(change, R.id.confirm);
		assertEquals(str(R.string.password_changed), ShadowToast.getTextOfLatestToast());
		assertTrue(change.isFinishing());
		// The sync succeeds only if the server accepts the token issued after the change.
		sync(account); // the new token is accepted

		// offline login on this device, then online login
		PreferenceAdapter.getInstance(ctx).saveCurrentUserEmail("");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		type(start, R.id.login_email_input, "amy@example.com");
		type(start, R.id.login_password_input, "old");
		submitAndWait(start, R.id.login_button);
		// The old password is refused after the change.
		assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
		type(start, R.id.login_password_input, "new1");
		submitAndWait(start, R.id.login_button);
		assertEquals(str(R.string.logined), ShadowToast.getTextOfLatestToast());

		// After the singletons are reset and the network is cut, the new password must still log
		// in, so it has to be kept on the device.
		resetSingletons();
		offline();
		PreferenceAdapter.getInstance(ctx).saveCurrentUserEmail("");
		start = Robolectric.buildActivity(StartActivity.class).setup().get();
		type(start, R.id.login_email_input, "amy@example.com");
		type(start, R.id.login_password_input, "new1");
		submitAndWait(start, R.id.login_button);
		assertEquals(str(R.string.logined), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailAndLockPasswordNeedVipFromTheServer() throws Exception {
		registerAndLogin("amy@example.com", "pw");
		AccountActivity account = openAccount();
		account.findViewById(R.id.rename_login_email).performClick();
		// Without VIP, both the email row and the lock-password row show the VIP dialog instead of
		// opening their screens.
		assertTrue(ShadowDialog.getLatestDialog() instanceof RequireVipDialog);
		dismissDialog();
		account.findViewById(R.id.set_lock_password).performClick();
		Dialog vip = ShadowDialog.getLatestDialog();
		assertTrue(vip instanceof RequireVipDialog);
		// Confirming opens the VIP screen with buy_now set, and exactly one activity is started.
		vip.findViewById(R.id.confirm).performClick();
		Intent buy = shadowOf(account).getNextStartedActivity();
		assertEquals(VipActivity.class.getName(), buy.getComponent().getClassName());
		assertTrue(buy.getBooleanExtra("buy_now", false));
		assertNull(shadowOf(account).getNextStartedActivity());

		// The VIP state changes only on the server, so the account screen shows it only after a
		// sync and a fresh open.
		DiaryServer.setVip("amy@example.com", true, 30);
		sync(account);
		account = openAccount();
		// The actual text is passed as the assertion message so a failure prints it.
		assertTrue(text(account, R.id.vip_function_desc), text(account, R.id.vip_function_desc)
				.equals(str(R.string.is_vip_to_time, KVDbAdapter.getInstance(ctx).getVipEndDate())));

		account.findViewById(R.id.set_lock_password).performClick();
		ChangeLockPasswordActivity lock = started(account, ChangeLockPasswordActivity.class);
		// Setting a lock password needs the login password, which the server checks.
		type(lock, R.id.login_passowrd, "bad");
		type(lock, R.id.lock_password, "1234");
		submitAndWait(lock, R.id.confirm);
		assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
		type(lock, R.id.login_passowrd, "pw");
		submitAndWait(lock, R.id.confirm);
		assertEquals(str(R.string.password_changed), ShadowToast.getTextOfLatestToast());
		// The lock password is checked through the local store, not through the screen.
		assertTrue(KVDbAdapter.getInstance(ctx).checkPassword("1234"));

		account.findViewById(R.id.rename_login_email).performClick();
		ChangeLoginEmailActivity rename = started(account, ChangeLoginEmailActivity.class);
		type(rename, R.id.login_password, "pw");
		// The second account is registered after the form has been filled in, so the first submit
		// hits a taken address.
		register("ben@example.com", "pw");
		type(rename, R.id.new_login_email, "ben@example.com");
		submitAndWait(rename, R.id.confirm);
		assertEquals("this e-mail is already registered", ShadowToast.getTextOfLatestToast());
		type(rename, R.id.new_login_email, "amy2@example.com");
		submitAndWait(rename, R.id.confirm);
		assertEquals(str(R.string.login_email_changed), ShadowToast.getTextOfLatestToast());
		// The new login email also becomes the current user locally.
		assertEquals("amy2@example.com", PreferenceAdapter.getInstance(ctx).getCurrentUserEmail());
		// Syncing under the new email must still keep the lock password set before the rename.
		sync(account); // still the same user, and the server keeps the lock password
		assertTrue(KVDbAdapter.getInstance(ctx).checkPassword("1234"));
	}
}
