/*
 * Drives the settings screen and its pages, the display settings, feedback, the daily alarm and
 * shared text end to end under Robolectric. Each test registers and logs in a user, then builds
 * activities, clicks views and reads back started intents, dialogs, toasts, notifications,
 * scheduled alarms and database rows. Data is seeded through the singleton database adapters, or
 * for the import test through a hand-built SQLite file. Server-side state is seeded and read
 * through DiaryServer. Tests that shift the default time zone or the font fields in Util rely on
 * the After hook to put both back.
 */
package cn.privodor.happibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.brivotor.recollection.R;
import cn.privodor.happibox.activity.AccountActivity;
import cn.privodor.happibox.activity.AlarmReceiver;
import cn.privodor.happibox.activity.BookActivity;
import cn.privodor.happibox.activity.ConfigActivity;
import cn.privodor.happibox.activity.ConfigDisplayActivity;
import cn.privodor.happibox.activity.EditContentActivity;
import cn.privodor.happibox.activity.FeedbackActivity;
import cn.privodor.happibox.activity.MainActivity;
import cn.privodor.happibox.activity.MessageActivity;
import cn.privodor.happibox.activity.NoticeActivity;
import cn.privodor.happibox.activity.SelectLabelActivity;
import cn.privodor.happibox.activity.VipActivity;
import cn.privodor.happibox.common.Constants;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.db.UserPrefDbAdapter;
import cn.privodor.happibox.model.Book;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.server.DiaryServer;
import cn.privodor.happibox.widget.NewMessageDialog;

/** The settings job: settings screen and its pages, display settings, feedback, the daily alarm, shared text. */
public class SettingsTest extends AppTest {

	/**
	 * JUnit 4 builds a fresh instance for every test, so this holds the default zone as it was
	 * before the test ran, which is earlier than any call to hourNow.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	/**
	 * Runs after every test, even a failing one, so a zone set by hourNow or a font cached by the
	 * display test cannot leak into the next test.
	 */
	@After
	public void restoreZoneAndFont() throws Exception {
		TimeZone.setDefault(zone);
		restartFonts();
	}

	/**
	 * Formats a string resource with arguments. For example, str(R.string.new_message, 2) fills
	 * the count into the dialog text the alarm test expects.
	 */
	private String str(int id, Object... args) {
		return ctx.getString(id, args);
	}

	/**
	 * getNextStartedActivity removes the intent it returns from the shadow's queue and returns
	 * null when nothing was started. Successive calls therefore each see the intent of their own
	 * click.
	 */
	private Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}


	/**
	 * Inserts the book straight into the local table with sync flag 1 and returns the same object,
	 * so callers can take its UUID for entries.
	 */
	private Book book(int userId, String name) {
		Book book = new Book(name, userId);
		book.setSyncFlag(1);
		BookDbAdapter.getInstance(ctx).insertBook(book);
		return book;
	}

	/**
	 * The entry's text is the title plus " text", so "Lunch" gives "Lunch text". The user id is
	 * both creator and updater, both stamped with the current time. The date comes from the
	 * caller, which decides which list and notifications the entry appears in.
	 */
	private Content entry(int userId, Book book, Calendar when, String title) {
		Content c = new Content(Util.generateContentUUID(userId), when, book.getBookUUID(), title, title + " text", 0, 0,
				"{}", userId, Calendar.getInstance(), userId, Calendar.getInstance(), 0, 1);
		ContentDbAdapter.getInstance(ctx).insertContent(c);
		return c;
	}

	/**
	 * Every notification posted so far through the shadowed NotificationManager, in the order the
	 * shadow keeps them.
	 */
	private List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	private static List<String> titles(List<Notification> list) {
		List<String> out = new ArrayList<>();
		// String.valueOf turns a notification without a title into the text "null" instead of
		// throwing, so the assertion messages still print.
		for (Notification n : list) out.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		return out;
	}

	/**
	 * The shadow exposes what was scheduled, so tests can peek at the next alarm without waiting
	 * for it to fire.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
	}

	// ---------------------------------------------------------------- settings screen

	@Test
	public void settingsRowsReachTheirScreensAndPassLogoutUp() throws Exception {
		int id = registerAndLogin("amy@example.com", "secret1");
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		// The account row's description shows the logged-in user's email.
		assertEquals("amy@example.com", ((TextView) config.findViewById(R.id.account_management_desc)).getText().toString());
		// No old database file exists in this test, so the import row stays hidden. The import
		// test makes it visible by creating one.
		assertEquals(View.GONE, config.findViewById(R.id.import_old_db_button).getVisibility());

		assertEquals(BookActivity.class.getName(), click(config, R.id.book_management).getComponent().getClassName());
		Intent labels = click(config, R.id.label_management);
		assertEquals(SelectLabelActivity.class.getName(), labels.getComponent().getClassName());
		// The label page is opened with the extra "mode" set to 2; 0 is only the fallback for a
		// missing extra.
		assertEquals(2, labels.getIntExtra("mode", 0));
		assertEquals(ConfigDisplayActivity.class.getName(), click(config, R.id.display_settings).getComponent().getClassName());
		assertEquals(MessageActivity.class.getName(), click(config, R.id.message_box).getComponent().getClassName());
		assertEquals(NoticeActivity.class.getName(), click(config, R.id.version_update).getComponent().getClassName());
		assertEquals(FeedbackActivity.class.getName(), click(config, R.id.contact_us).getComponent().getClassName());

		// Inviting wraps a plain-text send intent in a chooser. The real intent is read from
		// EXTRA_INTENT, and its text is the invitation resource filled with a link carrying the
		// user's id.
		Intent chooser = click(config, R.id.invite_friend);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		String link = Constants.HTTP_HOST + "others/download_apk.php?inviter=" + id;
		assertEquals(str(R.string.invitation, link), send.getStringExtra(Intent.EXTRA_TEXT));
		// The invitation link is fetched for real and must answer HTTP 200.
		assertEquals(200, httpCode(link));

		Intent account = click(config, R.id.account_management);
		assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
		// Simulates the account screen returning a "logout" intent. The settings screen must
		// finish and hand the same action back to its own caller.
		shadowOf(config).receiveResult(account, Activity.RESULT_OK, new Intent("logout"));
		assertTrue(config.isFinishing());
		assertEquals("logout", shadowOf(config).getResultIntent().getAction());
	}

	private static int httpCode(String url) throws Exception {
		// getResponseCode sends the request and blocks until the status line arrives.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	private static String httpBody(String url) throws Exception {
		try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The "\\A" delimiter matches only the start of input, so next() returns the whole
			// body as one token. An empty body has no token, and "" is returned.
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	// ---------------------------------------------------------------- import old data

	/**
	 * An old-version database: books in "topic", entries in monthly content tables, uuids of a
	 * millisecond time and a 3-character sequence; a story links a row of a month with no table.
	 */
	private void oldDatabase() throws Exception {
		// A real 40 by 30 PNG in the cache directory, so the photo row's content_uri points at a
		// readable file that the import can turn into a media row.
		File photo = new File(ctx.getCacheDir(), "old-photo.png");
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Placed under the name the app looks for in its database directory. The parent folder is
		// created first so openOrCreateDatabase can create the file.
		File file = ctx.getDatabasePath("recollection.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table topic (topic_id integer, topic_name text, uuid text, delete_flag integer)");
		db.execSQL("create table content_201305 (content_id integer, created_date integer, created_time integer,"
				+ " updated_time integer, content_type integer, title text, description text, content_uri text,"
				+ " thumbnail_uri text, topic_id integer, level_flag integer, lock_flag integer, delete_flag integer,"
				+ " story_key text, params text, uuid text)");
		// A topic uuid is an 8-character base62 encoding of a millisecond time followed by a
		// 3-character sequence, here "001" and "002".
		db.execSQL("insert into topic values (1, 'Travel', ?, 0)", new Object[] { Util.base62Encoding(1367366400000L, 8) + "001" });
		db.execSQL("insert into topic values (2, 'Work', ?, 0)", new Object[] { Util.base62Encoding(1367366401000L, 8) + "002" });
		long may1 = 1367366400000L;
		// Columns per row: content_id, content_type, title, description, content_uri, delete_flag
		// and a uuid letter. Row 3 is marked deleted, row 2 carries the photo and row 5 has
		// content type 7.
		Object[][] rows = {
				{ 1, 1, "Beach", "Sunny", null, 0, "a" },
				{ 2, 2, "Shell", "", "file://" + photo.getAbsolutePath(), 0, "b" },
				{ 3, 1, "Old", "deleted", null, 1, "c" },
				{ 4, 1, "Meeting", "Plans", null, 0, "d" },
				{ 5, 7, "Trip", "", null, 0, "e" } };
		for (Object[] r : rows) {
			// All three time columns take the same value. Only content 4 ("Meeting") goes to topic
			// 2, and all others go to topic 1. The uuid is base62 of that time plus the content
			// id, then the row's letter and "01". Row 2 thus gets base62(time + 2, 8) + "b01".
			db.execSQL("insert into content_201305 values (?, ?, ?, ?, ?, ?, ?, ?, null, ?, 0, 0, ?, null, '{}', ?)",
					new Object[] { r[0], may1, may1, may1, r[1], r[2], r[3], r[4], (Integer) r[0] == 4 ? 2 : 1, r[5],
							Util.base62Encoding(may1 + (Integer) r[0], 8) + r[6] + "01" });
		}
		db.execSQL("create table story_relation (story_key text, content_id integer, content_date integer)");
		// Links story key "5_" plus the time to content 6, dated 30 days earlier. That falls in a
		// month without a content table, so the importer meets a reference it cannot resolve.
		db.execSQL("insert into story_relation values (?, 6, ?)", new Object[] { "5_" + may1, may1 - 30 * 86400000L });
		// Marks the file with schema version 3.
		db.setVersion(3);
		db.close();
	}

	@Test
	public void importsOldDatabaseWithProgressAndAsksBeforeImportingAgain() throws Exception {
		int id = registerAndLogin("amy@example.com", "secret1");
		oldDatabase();
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		// With the old file present, the settings screen offers the import.
		assertEquals(View.VISIBLE, config.findViewById(R.id.import_old_db_button).getVisibility());

		ShadowToast.reset();
		config.findViewById(R.id.import_old_db_button).performClick();
		// The progress dialog is already showing when the click returns, while the work runs in
		// the background.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The done toast is the signal that the import finished, so waiting for any toast is
		// enough.
		waitUntil("the import", () -> ShadowToast.getLatestToast() != null);
		assertEquals(str(R.string.imported), ShadowToast.getTextOfLatestToast());
		assertFalse(progress.isShowing());
		assertEquals(str(R.string.restoring_data) + " 0%...", shadowOf(progress).getMessage().toString()); // after the photo

		List<Book> books = BookDbAdapter.getInstance(ctx).selectAllBooks();
		// Two topics become two books.
		assertEquals(2, books.size());
		List<Content> contents = ContentDbAdapter.getInstance(ctx).selectAllContents();
		// Five old rows give four entries; row 3 is the only one with delete_flag 1.
		assertEquals(4, contents.size());
		// Imported book uuids are rebuilt as base62 of the user id (4 characters), base62 of the
		// old time in seconds (6 characters), and the old sequence "001".
		assertEquals("Travel", BookDbAdapter.getInstance(ctx)
				.selectBookByUUID(Util.base62Encoding(id, 4) + Util.base62Encoding(1367366400L, 6) + "001").getBookName());
		// Only the photo row yields a media record.
		assertEquals(1, MediaDbAdapter.getInstance(ctx).selectAllMedias().size());
		// After import the old file is renamed with the user id and ".old.db". This keeps the data
		// while the import button now asks before running again.
		assertFalse(ctx.getDatabasePath("recollection.db").exists());
		assertTrue(ctx.getDatabasePath("recollection" + id + ".old.db").exists());

		// Again: the old data was imported once, so the user is asked first.
		config.findViewById(R.id.import_old_db_button).performClick();
		// A second click no longer imports at once but shows a confirmation dialog.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(str(R.string.import_again_or_not), shadowOf(ask).getMessage().toString());
		// Declining imports nothing. The toast is reset after the click, and the idle period must
		// pass without a new toast or new rows.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowToast.reset();
		idle(300);
		assertNull(ShadowToast.getLatestToast());
		assertEquals(4, ContentDbAdapter.getInstance(ctx).selectAllContents().size());

		config.findViewById(R.id.import_old_db_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming runs the import again. The same counts afterwards show that a repeat import
		// adds no duplicates.
		waitUntil("the second import", () -> ShadowToast.getLatestToast() != null);
		assertEquals(str(R.string.imported), ShadowToast.getTextOfLatestToast());
		assertEquals(2, BookDbAdapter.getInstance(ctx).selectAllBooks().size());
		assertEquals(4, ContentDbAdapter.getInstance(ctx).selectAllContents().size());
		assertEquals(1, MediaDbAdapter.getInstance(ctx).selectAllMedias().size());
	}

	// ---------------------------------------------------------------- display settings

	/** What a process restart does to the font chosen once per process. */
	private static void restartFonts() throws Exception {
		// Clears the three static font fields in Util by reflection: sFontLoaded to false,
		// sFontScale to 1.0f and sTypeface to null. The next text view then loads the font as if
		// the process were new. A renamed field makes getDeclaredField throw.
		for (String name : new String[] { "sFontLoaded", "sTypeface", "sFontScale" }) {
			Field f = Util.class.getDeclaredField(name);
			f.setAccessible(true);
			// The casts to Object keep each value boxed as its own type, Boolean or Float, as the
			// reflective set needs. The null target works because the fields are static.
			f.set(null, name.equals("sFontLoaded") ? (Object) false : name.equals("sFontScale") ? (Object) 1.0f : null);
		}
	}

	/**
	 * Depth-first walk that appends every TextView with the given id in tree order. It returns the
	 * list passed in, so the caller can start with an empty one inline.
	 */
	private static List<TextView> findTexts(View v, int id, List<TextView> out) {
		if (v.getId() == id && v instanceof TextView) out.add((TextView) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findTexts(((ViewGroup) v).getChildAt(i), id, out);
		}
		return out;
	}

	@Test
	public void displaySettingsAreKeptAndSeenInTheEntryList() throws Exception {
		int id = registerAndLogin("amy@example.com", "secret1");
		Book book = book(id, "Diary");
		// Today at 12:30:00, so the list's time prefix can be checked as the exact text "12:30 ".
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 30);
		noon.set(Calendar.SECOND, 0);
		entry(id, book, noon, "Lunch");
		entry(id, book, noon, "Walk");
		// Resets fonts so a typeface cached by an earlier test in the same process cannot change
		// what this test sees.
		restartFonts();

		ConfigDisplayActivity display = Robolectric.buildActivity(ConfigDisplayActivity.class).setup().get();
		assertFalse(((CheckBox) display.findViewById(R.id.title_time_check)).isChecked());
		display.findViewById(R.id.title_time).performClick();
		// Turning the handwriting font on shows a notice with the restart hint and the advice to
		// remove the font if it is not supported.
		display.findViewById(R.id.handwrite_font).performClick();
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) notice.findViewById(R.id.hint_text)).getText().toString()
				.startsWith(str(R.string.applied_after_restart) + "\n\n" + str(R.string.remove_this_font_if_not_supported)));
		notice.dismiss();
		display.findViewById(R.id.handwrite_font).performClick(); // changed her mind: off, only the restart notice
		// The choice is stored at once on click, not only on finish. After the second click the
		// stored face is already the plain "font_face0".
		assertEquals("font_face0", UserPrefDbAdapter.getInstance(ctx).getFontFace());
		assertEquals(str(R.string.applied_after_restart),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.hint_text)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		// A third click turns the handwriting font back on. Its notice is dismissed unchecked.
		display.findViewById(R.id.handwrite_font).performClick();
		ShadowDialog.getLatestDialog().dismiss();
		((SeekBar) display.findViewById(R.id.font_size_seekbar)).setProgress(25);
		// Seek bar progress is the percent above 100, so progress 25 shows 125 and is stored later
		// as scale 1.25.
		assertEquals(str(R.string.font_size_desc, 125) + " " + str(R.string.applied_after_restart),
				((TextView) display.findViewById(R.id.font_size_desc)).getText().toString());
		display.findViewById(R.id.finish_config_button).performClick();
		assertTrue(display.isFinishing());

		UserPrefDbAdapter prefs = UserPrefDbAdapter.getInstance(ctx);
		// The title-time preference is kept as the string "1", not as a boolean.
		assertEquals("1", prefs.getTitleStartWithTime());
		assertEquals("font_face1", prefs.getFontFace());
		assertEquals(1.25f, prefs.getFontSize(), 0.001);

		// Reopening the screen must show every saved choice, including the seek bar back at 25.
		display = Robolectric.buildActivity(ConfigDisplayActivity.class).setup().get();
		assertTrue(((CheckBox) display.findViewById(R.id.title_time_check)).isChecked());
		assertTrue(((CheckBox) display.findViewById(R.id.handwrite_font_check)).isChecked());
		assertEquals(25, ((SeekBar) display.findViewById(R.id.font_size_seekbar)).getProgress());

		// After a restart the list of the day shows the entries in the handwriting font at 125 %.
		restartFonts();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the main screen finish loading today's list before its rows are searched.
		idle(500);
		List<TextView> rows = findTexts(main.getWindow().getDecorView(), R.id.title_text, new ArrayList<>());
		// At least the two seeded entries must be listed under the title id.
		assertTrue("rows: " + rows.size(), rows.size() >= 2);
		// A plain TextView gives the default text size, so each row must measure exactly 1.25
		// times that.
		TextView plain = new TextView(main);
		for (TextView row : rows) {
			// Robolectric's shadow typeface reports the asset path it was created from.
			assertEquals("fonts/font_face1.ttf", shadowOf(row.getTypeface()).getFontDescription().getFamilyName());
			assertEquals(plain.getTextSize() * 1.25f, row.getTextSize(), 0.01);
		}
		// A title is the entry's time as "HH:mm " followed by its text.
		assertTrue(rows.get(0).getText().toString().startsWith("12:30 "));

		// A new entry's title starts with the time, and its fields are in the same font.
		EditContentActivity edit = Robolectric.buildActivity(EditContentActivity.class, new Intent().putExtra("mode", 1)).setup().get();
		// Mode 1 opens the editor for a new entry, whose title is prefilled with the current time.
		EditText title = (EditText) edit.findViewById(R.id.title_text);
		// The prefilled title must be only the time and a space, for example "09:05 ".
		assertTrue(title.getText().toString(), title.getText().toString().matches("\\d\\d:\\d\\d "));
		assertEquals("fonts/font_face1.ttf", shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
	}

	// ---------------------------------------------------------------- notice and message box

	@Test
	public void noticeAndMessagePagesComeFromTheServerAndCloseOffline() throws Exception {
		int id = registerAndLogin("amy@example.com", "secret1");
		DiaryServer.addMessage("amy@example.com", "Welcome");
		DiaryServer.addMessage("amy@example.com", "Your books were backed up");

		NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class).setup().get();
		// Lets the page load request reach the web view before its URL is read.
		idle(100);
		WebView web = (WebView) notice.findViewById(R.id.helpWebView);
		String url = shadowOf(web).getLastLoadedUrl();
		// The notice page is loaded from the server with a code parameter.
		assertTrue(url, url.startsWith(Constants.HTTP_HOST + "notice.php?code="));
		// The loaded URL must also answer HTTP 200 when fetched directly.
		assertEquals(200, httpCode(url));
		assertEquals(str(R.string.upgrade_version), ((TextView) notice.findViewById(R.id.title)).getText().toString());
		// Links inside the page: payment goes to the VIP screen, out_browser to the browser, others stay here.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipay://pay?goods=goods_01");
		// A payment-scheme link is not loaded. It opens the VIP screen with the payment named in
		// the extra.
		Intent vip = shadowOf(notice).getNextStartedActivity();
		assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
		assertEquals("payment_alipay", vip.getStringExtra("which_payment"));
		// Any link carrying out_browser=1 is handed to an outside viewer through ACTION_VIEW.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/x?out_browser=1");
		assertEquals(Intent.ACTION_VIEW, shadowOf(notice).getNextStartedActivity().getAction());
		// A link to the app's own host stays in the web view: nothing is started and the web view
		// loads the link itself.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Constants.HTTP_HOST + "notice.php?page=2");
		assertNull(shadowOf(notice).getNextStartedActivity());
		assertEquals(Constants.HTTP_HOST + "notice.php?page=2", shadowOf(web).getLastLoadedUrl());

		MessageActivity box = Robolectric.buildActivity(MessageActivity.class).setup().get();
		idle(100);
		String boxUrl = shadowOf((WebView) box.findViewById(R.id.helpWebView)).getLastLoadedUrl();
		// The message box page is requested with the user id and the stored token.
		assertTrue(boxUrl, boxUrl.contains("user_id=" + id + "&token=" + KVDbAdapter.getInstance(ctx).getUserToken()));
		String page = httpBody(boxUrl);
		// The server page lists both seeded messages.
		assertTrue(page, page.contains("Welcome") && page.contains("Your books were backed up"));
		// The save button from the shared layout is hidden on this page.
		assertEquals(View.INVISIBLE, box.findViewById(R.id.save_button).getVisibility());

		offline();
		ShadowToast.reset();
		// Without a network both pages finish during setup and tell the user to connect, before
		// any URL is loaded.
		notice = Robolectric.buildActivity(NoticeActivity.class).setup().get();
		assertTrue(notice.isFinishing());
		assertEquals(str(R.string.please_connect_network), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((WebView) notice.findViewById(R.id.helpWebView)).getLastLoadedUrl());
		box = Robolectric.buildActivity(MessageActivity.class).setup().get();
		assertTrue(box.isFinishing());
	}

	// ---------------------------------------------------------------- feedback

	private void send(FeedbackActivity a, String text) throws Exception {
		((EditText) a.findViewById(R.id.suggestion_content)).setText(text);
		// Clearing the toast first matters: otherwise the toast from the previous send would end
		// the wait at once, before this answer arrives.
		ShadowToast.reset();
		a.findViewById(R.id.commit_suggestion).performClick();
		// Every outcome, refusal, success or error, ends in a toast, so a toast marks the end of
		// the request.
		waitUntil("an answer", () -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void feedbackReachesTheServerOnceAndEmptyTextIsRefused() throws Exception {
		int id = registerAndLogin("amy@example.com", "secret1");
		FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();

		// An empty text is refused on the device without a request.
		send(a, "");
		assertEquals(str(R.string.feedback_text_required), ShadowToast.getTextOfLatestToast());
		send(a, "The calendar is lovely");
		assertEquals(str(R.string.sent), ShadowToast.getTextOfLatestToast());
		// The progress dialog shown while sending is closed once the answer comes.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Sending the same text again gets the already-sent message rather than a second success.
		send(a, "The calendar is lovely");
		assertEquals(str(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
		send(a, "Please add a dark theme");
		assertEquals(str(R.string.sent), ShadowToast.getTextOfLatestToast());

		List<Map<String, Object>> store = DiaryServer.feedback();
		// The repeated text was stored only once, so two records exist in sending order.
		assertEquals(2, store.size());
		assertEquals("The calendar is lovely", store.get(0).get("text"));
		assertEquals("Please add a dark theme", store.get(1).get("text"));
		// Each record carries the sender's id and "Android" as the system.
		assertEquals(id, ((Number) store.get(1).get("user_id")).intValue());
		assertEquals("Android", store.get(1).get("os"));

		// Dictation: the speech service cannot be reached, the typed text stays as it is.
		a.findViewById(R.id.voice_input_feedback).performClick();
		// Gives the dictation attempt time to fail before the text is checked.
		idle(100);
		assertEquals("Please add a dark theme", ((EditText) a.findViewById(R.id.suggestion_content)).getText().toString());
	}

	@Test
	public void feedbackErrorsAreToldAndNothingIsStored() throws Exception {
		registerAndLogin("amy@example.com", "secret1");
		FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// A blank text passes the local check, and the server's own error text is shown as it is.
		send(a, "   "); // only an empty text is refused here; the server refuses a blank one
		assertEquals("feedback text required", ShadowToast.getTextOfLatestToast());
		// With a token the server no longer accepts, the server's message is shown and the dialog
		// still closes.
		KVDbAdapter.getInstance(ctx).setUserToken("stale");
		send(a, "Hello");
		assertEquals("user_id or token invalid, please log in again", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With the server down, the generic connection message is shown.
		DiaryServer.stop();
		send(a, "Hello");
		assertEquals(str(R.string.connection_failed_please_check_network), ShadowToast.getTextOfLatestToast());
		// None of the three failed sends left a record on the server.
		assertTrue(DiaryServer.feedback().isEmpty());
	}

	// ---------------------------------------------------------------- daily alarm

	/** A zone in which it is now the given hour. */
	private static void hourNow(int hour) {
		// The current hour in UTC; the target zone is chosen relative to it.
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The double modulo keeps the offset in 0 to 23 even when the difference is negative. For
		// target 3 at UTC hour 20: (3 - 20) % 24 = -17, plus 24 is 7, and 20 + 7 wraps to 3.
		int offset = ((hour - utc) % 24 + 24) % 24;
		// Moves offsets above 12 to the negative side, giving -11 to 12. For target 14 at UTC hour
		// 1, 13 becomes -11, and 1 - 11 wraps to 14.
		if (offset > 12) offset -= 24;
		// "%+03d" always prints a sign and two digits, such as "GMT+07:00", "GMT-11:00" or
		// "GMT+00:00".
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}

	@Test
	public void homeArmsTheAlarmAndTellsOfNewMessagesAndBootReArmsIt() throws Exception {
		registerAndLogin("amy@example.com", "secret1");
		DiaryServer.addMessage("amy@example.com", "Welcome");
		DiaryServer.addMessage("amy@example.com", "News");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main screen checks messages in the background and shows this dialog once the count
		// is known.
		waitUntil("the new-message dialog", () -> ShadowDialog.getLatestDialog() instanceof NewMessageDialog);
		Dialog news = ShadowDialog.getLatestDialog();
		// Two unread messages give the count 2 in the dialog text.
		assertEquals(str(R.string.new_message, 2), ((TextView) news.findViewById(R.id.hint_text)).getText().toString());
		// Confirming closes the dialog and opens the message box.
		news.findViewById(R.id.confirm).performClick();
		assertFalse(news.isShowing());
		assertEquals(MessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Opening the main screen also arms the daily alarm.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		Calendar tomorrow = Util.getTodayCalendar();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		long from = tomorrow.getTimeInMillis();
		// The alarm must fall within the first five hours of tomorrow, counted from the day start
		// returned by Util.getTodayCalendar plus one day.
		assertTrue(alarm.triggerAtTime >= from && alarm.triggerAtTime < from + 5 * 3600 * 1000L);

		// Clearing the alarm first proves that the boot broadcast alone schedules the next one.
		AlarmReceiver.cancelAlarm(ctx);
		assertNull(alarms().peekNextScheduledAlarm());
		// The broadcast is limited to the app's package, so only the app's own receiver handles
		// it.
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
		idle(200);
		alarm = alarms().peekNextScheduledAlarm();
		// After boot the alarm lands in the same early window as before.
		assertTrue(alarm.triggerAtTime >= from && alarm.triggerAtTime < from + 5 * 3600 * 1000L);
		// Arming the alarm posts no notification.
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void earlyAlarmSyncsAndNotifiesMessagesAnniversariesAndTodaysEntries() throws Exception {
		// At 3 o'clock in the default zone, the alarm run counts as early and also shows today's
		// entries.
		hourNow(3);
		int id = registerAndLogin("amy@example.com", "secret1");
		Book book = book(id, "Diary");
		Calendar now = Calendar.getInstance();
		Calendar lastYear = (Calendar) now.clone();
		lastYear.add(Calendar.YEAR, -1);
		Calendar twoYears = (Calendar) now.clone();
		twoYears.add(Calendar.YEAR, -2);
		twoYears.add(Calendar.MINUTE, -1); // anniversaries at one time share one notification
		entry(id, book, lastYear, "Picnic");
		entry(id, book, twoYears, "Concert");
		entry(id, book, now, "Early bird");
		DiaryServer.addMessage("amy@example.com", "Welcome");
		DiaryServer.addMessage("amy@example.com", "News");

		// Calls the receiver directly instead of waiting for the scheduled time.
		new AlarmReceiver().onReceive(ctx, new Intent(ctx, AlarmReceiver.class));
		waitUntil("notifications", () -> notifications().size() >= 4);
		// Extra idle time after the fourth notification, so any unexpected fifth one would be
		// caught by the exact count below.
		idle(300);
		List<String> titles = titles(notifications());
		assertTrue(titles.toString(), titles.contains(str(R.string.message_notification_title, 2)));
		assertTrue(titles.toString(), titles.contains("1 year ago today") && titles.contains("2 years ago today"));
		assertTrue(titles.toString(), titles.contains(Util.getDateTimeString(now, "HH:mm ") + "Early bird"));
		// Exactly four: the message count, one notification per anniversary year, and today's
		// early entry.
		assertEquals(4, titles.size());
		// The message notification opens the message box.
		for (Notification n : notifications()) {
			// Finds the message notification by its title and checks where its tap leads.
			if (str(R.string.message_notification_title, 2).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				// The shadow of the pending intent keeps the intent it wraps.
				Intent open = shadowOf(n.contentIntent).getSavedIntent();
				assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
			}
		}
		// The run schedules the next alarm before it ends.
		assertNotNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void failedAlarmRetriesWithinEightHoursAndLateRunsSkipTodaysEntries() throws Exception {
		// At 14 o'clock the run counts as late, so today's entries are not announced.
		hourNow(14);
		int id = registerAndLogin("amy@example.com", "secret1");
		entry(id, book(id, "Diary"), Calendar.getInstance(), "Tea");
		// With the server stopped the run fails, which forces a retry.
		DiaryServer.stop();
		long before = System.currentTimeMillis();
		new AlarmReceiver().onReceive(ctx, new Intent(ctx, AlarmReceiver.class));
		idle(1500);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The retry falls between the start of the run and eight hours later, with five seconds of
		// slack for the run itself.
		assertTrue(alarm.triggerAtTime >= before && alarm.triggerAtTime < before + 8 * 3600 * 1000L + 5000);
		// Neither the failed sync nor the late hour may produce a notification, including one for
		// today's "Tea" entry.
		assertTrue(titles(notifications()).toString(), notifications().isEmpty());
	}

	// ---------------------------------------------------------------- shared text

	@Test
	public void sharedTextIsLoggedAndNotStored() throws Exception {
		registerAndLogin("amy@example.com", "secret1");
		Constants.DEBUG = true; // a debuggable build; a release build logs nothing (MainApplication resets it)
		// Clears earlier log lines so only this share's lines are checked.
		ShadowLog.clear();
		// The share is sent as a package-limited broadcast carrying a subject and a text.
		Intent share = new Intent(Intent.ACTION_SEND).setPackage(ctx.getPackageName())
				.putExtra(Intent.EXTRA_SUBJECT, "A quote").putExtra(Intent.EXTRA_TEXT, "Carpe diem");
		ctx.sendBroadcast(share);
		idle(100);
		List<String> logged = new ArrayList<>();
		// Collects the messages logged under the app's log tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("recollection")) logged.add(item.msg);
		assertTrue(logged.toString(), logged.contains("A quote") && logged.contains("Carpe diem"));
		// The shared text is logged only; no entry is created from it.
		assertTrue(ContentDbAdapter.getInstance(ctx).selectAllContents().isEmpty());
	}
}
