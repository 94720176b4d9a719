/*
 * Drives the book management screen, the usage page, the VIP purchase pages and the message box
 * through Robolectric, on top of AppTest's server replacement. Each test first logs a fresh user
 * in with registerAndLogin and keeps the id in me. It then clicks views and answers whatever
 * dialog ShadowDialog reports as the latest, so every helper acts on the dialog the previous click
 * opened. Results are checked on the screens, in the local databases, and on the server:
 * serverBooks reads back what a sync uploaded, and the page helpers fetch what the WebViews
 * loaded.
 */
package cn.privodor.happibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.brivotor.recollection.R;
import cn.privodor.happibox.activity.AccountActivity;
import cn.privodor.happibox.activity.BookActivity;
import cn.privodor.happibox.activity.ConfigActivity;
import cn.privodor.happibox.activity.MainActivity;
import cn.privodor.happibox.activity.MessageActivity;
import cn.privodor.happibox.activity.NoticeActivity;
import cn.privodor.happibox.activity.UsageActivity;
import cn.privodor.happibox.activity.VipActivity;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.model.Book;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.Media;
import cn.privodor.happibox.server.DiaryServer;
import cn.privodor.happibox.task.APIRequest;
import cn.privodor.happibox.widget.RequireVipDialog;
import cn.privodor.happibox.widget.SelectBookDialog;

/** Books management, usage, VIP and the message box. */
public class BooksTest extends AppTest {

	/**
	 * User id of the account logged in at the start of each test; serverBooks and addEntry read
	 * it, so they only work after registerAndLogin has set it.
	 */
	private int me;

	/**
	 * Expected texts come from the app's own string resources, formatted with the same arguments,
	 * so the assertions follow the resources rather than hard-coded wording.
	 */
	private String str(int id, Object... args) {
		return ctx.getString(id, args);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * setup() takes the activity through create, start and resume with the given intent, so its
	 * views are laid out and clickable.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/**
	 * Takes the intent that the from-activity started most recently, checks that it targets c, and
	 * launches it. Robolectric removes the intent from its queue, so the next call sees the next
	 * started activity.
	 */
	private static <T extends Activity> T started(Activity from, Class<T> c) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), next.getComponent().getClassName());
		return open(c, next);
	}

	/** The book list as the server gives it to another device of the user. */
	private JSONArray serverBooks() {
		// Uses a sync_key other than this device's own; the book array sits under
		// result.book_list.result of the answer.
		APIRequest r = new APIRequest(ctx, "batch_fetch");
		r.addParam("user_id", me);
		r.addParam("token", KVDbAdapter.getInstance(ctx).getUserToken());
		r.addParam("sync_key", "another device");
		r.addParam("params", "{}");
		return r.getJSONResponse().optJSONObject("result").optJSONObject("book_list").optJSONArray("result");
	}

	/**
	 * Each row view is built fresh from the adapter instead of read from the ListView's children,
	 * so rows outside the screen count too. A checked book_check adds "*", so the default book
	 * reads as, for example, "Travel*".
	 */
	private static List<String> rows(ListView list, int titleId) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			CheckBox check = (CheckBox) row.findViewById(R.id.book_check);
			names.add(text(row, titleId) + (check.isChecked() ? "*" : ""));
		}
		return names;
	}

	/**
	 * Calls the listener directly with a null view and the position as the id, without any touch
	 * event.
	 */
	private static void longClick(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	/** Types into the name dialog now showing and presses its confirm button. */
	private static void answerName(String name) {
		// Assumes the newest dialog is an AlertDialog with an EditText somewhere in its views.
		// Idling the main looper lets the work posted by the click finish before the caller
		// asserts.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		findEditText(d.getWindow().getDecorView()).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search of the view tree; returns the first EditText found, or null when there is
	 * none.
	 */
	private static EditText findEditText(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				EditText e = findEditText(g.getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	/**
	 * Clicks the which-th entry of the newest list dialog, then lets the resulting work run.
	 */
	private static void chooseItem(int which) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(d).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens BookActivity the way a user reaches it, through ConfigActivity's book_management
	 * entry, so the launch intent is the one the app builds.
	 */
	private BookActivity openBooks() {
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		config.findViewById(R.id.book_management).performClick();
		return started(config, BookActivity.class);
	}

	// ---- books ----

	@Test
	public void booksAddRenameDeleteAndDefaultReachHomeAndServer() throws Exception {
		me = registerAndLogin("amy@example.com", "pw");
		BookActivity books = openBooks();
		ListView list = (ListView) books.findViewById(R.id.topic_list_view);
		// register sends no_default_book "1", so a new account starts with no books.
		assertEquals(0, list.getAdapter().getCount());

		books.findViewById(R.id.add_book).performClick();
		// A name of spaces only is refused with a toast; the three-row list asserted below shows
		// that no book was created for it.
		answerName("  ");
		assertEquals(str(R.string.storybook_name_required), ShadowToast.getTextOfLatestToast());
		for (String name : new String[] { "Travel", "Work", "Garden" }) {
			books.findViewById(R.id.add_book).performClick();
			answerName(name);
		}
		// The first book created becomes the default one and is the only checked row.
		assertEquals(List.of("Travel*", "Work", "Garden"), rows(list, R.id.book_title));

		shadowOf(list).performItemClick(1); // Work becomes the default book
		assertEquals(List.of("Travel", "Work*", "Garden"), rows(list, R.id.book_title));
		assertEquals("Work", BookDbAdapter.getInstance(ctx).selectDefaultWritableBook(me).getBookName());

		// The long-press menu has edit at item 0 and delete at item 1; delete asks again in a
		// second dialog, whose positive button confirms it.
		longClick(list, 0);
		chooseItem(0); // edit
		answerName("Trips");
		longClick(list, 2);
		chooseItem(1); // delete
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Trips", "Work*"), rows(list, R.id.book_title));

		// the home screen's book filter
		KVDbAdapter.getInstance(ctx).setValue("help_select_book", "1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.theme_button).performClick();
		Dialog filter = ShadowDialog.getLatestDialog();
		assertTrue(filter instanceof SelectBookDialog);
		List<String> shown = rows((ListView) filter.findViewById(R.id.book_listView), R.id.book_name);
		// In the home screen's filter every visible book is checked, unlike the single
		// default-book mark in BookActivity.
		assertEquals(List.of("Trips*", "Work*"), shown);

		sync(books);
		JSONArray server = serverBooks();
		List<String> onServer = new ArrayList<String>();
		for (int i = 0; i < server.length(); i++) {
			JSONObject b = server.getJSONObject(i);
			onServer.add(b.getString("book_name") + ":" + b.getInt("delete_flag"));
		}
		// The deleted Garden still reaches the server, with delete_flag 1, after the two live
		// books.
		assertEquals(List.of("Trips:0", "Work:0", "Garden:1"), onServer);
	}

	@Test
	public void addingBeyondTheQuotaAsksForVip() throws Exception {
		me = registerAndLogin("amy@example.com", "pw");
		int limit = KVDbAdapter.getInstance(ctx).getBookLimit();
		// Inserts limit - 1 books directly, so one add through the dialog reaches the limit
		// exactly. With a limit of 5, books 1 to 4 are inserted and "Last one" becomes the fifth.
		for (int i = 1; i < limit; i++) {
			BookDbAdapter.getInstance(ctx).insertBook(new Book("Book " + i, me));
		}
		BookActivity books = openBooks();
		books.findViewById(R.id.add_book).performClick();
		answerName("Last one");
		assertEquals(limit, BookDbAdapter.getInstance(ctx).selectOwnBooks(me).size());
		// At the limit, add_book opens RequireVipDialog instead of the name dialog. Its confirm
		// starts VipActivity with buy_now set, and the book count stays at the limit.
		books.findViewById(R.id.add_book).performClick();
		Dialog vip = ShadowDialog.getLatestDialog();
		assertTrue(vip instanceof RequireVipDialog);
		assertEquals(str(R.string.storybook_limit_reached), text(vip.findViewById(android.R.id.content), R.id.hint_text));
		vip.findViewById(R.id.confirm).performClick();
		Intent buy = shadowOf(books).getNextStartedActivity();
		assertEquals(VipActivity.class.getName(), buy.getComponent().getClassName());
		assertTrue(buy.getBooleanExtra("buy_now", false));
		assertEquals(limit, BookDbAdapter.getInstance(ctx).selectOwnBooks(me).size());
	}

	@Test
	public void sharedBookIsListedButNotEditable() throws Exception {
		// Ben's book exists on the server before Amy registers; shareBook then gives her a share
		// of it, and a sync brings it into her list.
		benWithBook();
		me = registerAndLogin("amy@example.com", "pw");
		DiaryServer.shareBook("bbenbook", "amy@example.com", 1);

		BookActivity books = openBooks();
		books.findViewById(R.id.add_book).performClick();
		answerName("Mine");
		sync(books);
		// Reopened so that the list shows the books the sync has just written.
		books = openBooks();
		ListView list = (ListView) books.findViewById(R.id.topic_list_view);
		assertEquals(List.of("Mine*", "Ben's"), rows(list, R.id.book_title));
		// Cleared so that the next assertion can only see a toast raised by this click.
		ShadowToast.reset();
		shadowOf(list).performItemClick(1);
		assertEquals(str(R.string.no_permission_edit_this_storybook), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		longClick(list, 1);
		assertEquals(str(R.string.no_permission_edit_this_storybook), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Mine*", "Ben's"), rows(list, R.id.book_title));
	}

	// ---- usage ----

	private void addEntry(String bookUUID, Calendar created, int media) {
		// Writes one entry dated created into the book, plus media rows with ids uuid+0, uuid+1
		// and so on, so the media count of each entry is exact.
		String uuid = Util.generateContentUUID(me);
		ContentDbAdapter.getInstance(ctx).insertContent(new Content(uuid, created, bookUUID, "t", "d", 0, 0, "{}", me,
				created, me, created, 0, 1));
		for (int i = 0; i < media; i++) {
			Media m = new Media(uuid + i, uuid, bookUUID, "", "", "", 1, "", "{}", me, created, me, created, 0, 1);
			MediaDbAdapter.getInstance(ctx).insertMedia(m);
		}
	}

	@Test
	public void usageCountsThisMonthAndAllAgainstTheLimits() throws Exception {
		me = registerAndLogin("amy@example.com", "pw");
		Book book = new Book("Diary", me);
		BookDbAdapter.getInstance(ctx).insertBook(book);
		Calendar lastYear = Calendar.getInstance();
		lastYear.add(Calendar.YEAR, -1);
		addEntry(book.getBookUUID(), Calendar.getInstance(), 2);
		addEntry(book.getBookUUID(), Calendar.getInstance(), 0);
		// Two entries this month, with 2 and 0 media, and one entry a year ago with 1 medium. This
		// gives 2 entries and 2 media for the month, and 3 of each in total.
		addEntry(book.getBookUUID(), lastYear, 1);

		AccountActivity account = open(AccountActivity.class, new Intent(ctx, AccountActivity.class));
		// The arguments are one book, three entries and three media, all counted over the whole
		// history.
		assertEquals(str(R.string.usage_amount_desc, 1, 3, 3), text(account.getWindow().getDecorView(), R.id.usage_percent_desc));
		account.findViewById(R.id.usage_percent).performClick();
		UsageActivity usage = started(account, UsageActivity.class);
		View root = usage.getWindow().getDecorView();
		String t = str(R.string.tiao), g = str(R.string.ge);
		String used = str(R.string.used) + " ", limit = " / " + str(R.string.limit) + " ";
		assertEquals(used + 1 + str(R.string.ben) + limit + 50 + str(R.string.ben), text(root, R.id.book_usage_desc));
		assertEquals(used + 3 + t + limit + str(R.string.no_limit), text(root, R.id.total_content_desc));
		assertEquals(used + 3 + g + limit + str(R.string.no_limit), text(root, R.id.total_media_desc));
		assertEquals(used + 2 + t + limit + 150 + t, text(root, R.id.monthly_content_desc));
		assertEquals(used + 2 + g + limit + 300 + g, text(root, R.id.monthly_media_desc));
		// One book out of 50 makes the progress value 2.
		assertEquals(2, ((ProgressBar) usage.findViewById(R.id.book_usage_percent)).getProgress());
		assertEquals(str(R.string.not_vip_start_vip_now), text(root, R.id.vip_description));

		// After VIP is set on the server for 30 days and a sync, the monthly entry limit rises
		// from 150 to 300.
		DiaryServer.setVip("amy@example.com", true, 30);
		sync(usage);
		usage = open(UsageActivity.class, new Intent(ctx, UsageActivity.class));
		root = usage.getWindow().getDecorView();
		assertEquals(used + 2 + t + limit + 300 + t, text(root, R.id.monthly_content_desc));
		String end = KVDbAdapter.getInstance(ctx).getVipEndDate();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"); // the server's dates are GMT+8
		day.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// The stored end date is today plus 30 days, written as a GMT+8 day.
		assertEquals(day.format(new Date(System.currentTimeMillis() + 30 * 86400000L)), end);
		assertEquals(str(R.string.is_vip_to_time, end), text(root, R.id.vip_description));
	}

	// ---- VIP ----

	private static String loadedUrl(Activity a) {
		// Idles first so that the WebView's pending load has happened before its URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((WebView) a.findViewById(R.id.helpWebView)).getLastLoadedUrl();
	}

	@Test
	public void vipPageBuyIsAnsweredUnpaidAndVipStaysOff() throws Exception {
		me = registerAndLogin("amy@example.com", "pw");
		AccountActivity account = open(AccountActivity.class, new Intent(ctx, AccountActivity.class));
		account.findViewById(R.id.vip_function).performClick();
		VipActivity vip = started(account, VipActivity.class);
		assertTrue(get(loadedUrl(vip)).contains("You are not a VIP user."));
		assertEquals(View.VISIBLE, vip.findViewById(R.id.save_button).getVisibility());

		// Buying from the page opens a payment chooser; item 0 ends in the pay_failed dialog, and
		// a following sync leaves VIP off.
		vip.findViewById(R.id.save_button).performClick(); // buy
		chooseItem(0); // PayPal
		AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(str(R.string.pay_failed), shadowOf(result).getMessage().toString());
		sync(vip);
		assertFalse(KVDbAdapter.getInstance(ctx).getIsVip());

		// the page's own Alipay link pays in place, also unpaid
		WebView web = (WebView) vip.findViewById(R.id.helpWebView);
		// An alipay link caught inside VipActivity pays in place: it shows the failure dialog and
		// starts no activity.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipay://pay?goods=goods_01");
		assertEquals(str(R.string.pay_failed), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(shadowOf(vip).getNextStartedActivity());

		DiaryServer.setVip("amy@example.com", true, 10);
		// Once the server marks the user VIP, a freshly opened page shows the VIP text.
		assertTrue(get(loadedUrl(open(VipActivity.class, new Intent(ctx, VipActivity.class)))).contains("You are a VIP user until"));
	}

	@Test
	public void buyNowFromNoticeLinksGoesStraightToThePayment() throws Exception {
		me = registerAndLogin("amy@example.com", "pw");
		NoticeActivity notice = open(NoticeActivity.class, new Intent(ctx, NoticeActivity.class));
		WebView web = (WebView) notice.findViewById(R.id.helpWebView);
		// In NoticeActivity, payment links start VipActivity with which_payment set, taken from an
		// alipay URL or from a pay_by_paypal query parameter.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipay://pay?goods=goods_02");
		Intent alipay = shadowOf(notice).getNextStartedActivity();
		assertEquals("payment_alipay", alipay.getStringExtra("which_payment"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://x/?pay_by_paypal=1");
		Intent paypal = shadowOf(notice).getNextStartedActivity();
		assertEquals("payment_paypal", paypal.getStringExtra("which_payment"));

		// An intent that already carries which_payment goes straight to the pay_failed dialog,
		// without a chooser.
		open(VipActivity.class, paypal);
		assertEquals(str(R.string.pay_failed), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// RequireVipDialog's buy_now without a payment: the chooser comes first
		Intent buyNow = new Intent(ctx, VipActivity.class).putExtra("buy_now", true);
		open(VipActivity.class, buyNow);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// Without which_payment, buy_now first shows a chooser with two entries.
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		chooseItem(1);
		assertEquals(str(R.string.pay_failed), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(KVDbAdapter.getInstance(ctx).getIsVip());
	}

	// ---- message box ----

	@Test
	public void messageBoxShowsTheServersMessagesWithoutBuyButton() throws Exception {
		me = registerAndLogin("amy@example.com", "pw");
		DiaryServer.addMessage("amy@example.com", "Welcome");
		DiaryServer.addMessage("amy@example.com", "Your books were backed up");
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		config.findViewById(R.id.message_box).performClick();
		MessageActivity box = started(config, MessageActivity.class);
		assertEquals(str(R.string.message_box), text(box.getWindow().getDecorView(), R.id.title));
		assertEquals(View.INVISIBLE, box.findViewById(R.id.save_button).getVisibility());
		String page = get(loadedUrl(box));
		// The page lists the newest message first. The first fetch marks messages with
		// class="new", and a second fetch of the same page no longer has that mark.
		assertTrue(page, page.indexOf("Your books were backed up") < page.indexOf("Welcome"));
		assertTrue(page.contains("class=\"new\""));
		assertFalse(get(loadedUrl(box)).contains("class=\"new\""));
	}
}
