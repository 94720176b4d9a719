/*
 * Tests for reading, deleting, locking, searching and labelling. They drive the real screens
 * against rows written straight into the local database through the db adapters. Each test calls
 * diary() first, so the user and book fields are set before entry() and media() build rows that
 * point at them. A test reaches ShowContentActivity only by searching and tapping a result, as a
 * user does. Activities a screen starts are never run for it: the test takes the intent from the
 * shadow, builds the activity by hand and returns any result with receiveResult. Checks read
 * views, toasts, dialogs, started intents and rows read back from the database.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.brivotor.recollection.R;
import cn.privodor.happibox.activity.ChangeLockPasswordActivity;
import cn.privodor.happibox.activity.EditContentActivity;
import cn.privodor.happibox.activity.SearchActivity;
import cn.privodor.happibox.activity.SelectLabelActivity;
import cn.privodor.happibox.activity.ShowContentActivity;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.FileAdapter;
import cn.privodor.happibox.data.LabelHelper;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.LabelDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.db.UserDbAdapter;
import cn.privodor.happibox.model.Book;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.Label;
import cn.privodor.happibox.model.Media;
import cn.privodor.happibox.server.DiaryServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Reading, deleting, locking, searching and label management (ShowContentActivity, SearchActivity, SelectLabelActivity). */
public class ReadTest extends AppTest {
	private static final String EMAIL = "rita@example.com";
	private static final String PASSWORD = "secret1";
	/**
	 * The logged-in user's id. It is the creator and owner in every row written here and seeds
	 * each generated UUID.
	 */
	private int user;
	private Book book;

	/** Logged in with one book; the user's own row is there, as the home screen's first day list makes it. */
	private void diary() throws Exception {
		// Logging in comes first because the Book needs the user id.
		user = registerAndLogin(EMAIL, PASSWORD);
		book = new Book("Diary", user);
		BookDbAdapter.getInstance(ctx).insertBook(book);
		UserDbAdapter.getInstance(ctx).insertCurrentUser();
	}

	private Content entry(String title, String text, int day) {
		// clear() zeroes every field, so seconds and milliseconds are 0 and every entry sits at
		// 09:00. That is why titles show as "09:00 Title" and only the day argument, used as the
		// day of the month, tells entries apart in the date checks.
		Calendar time = Calendar.getInstance();
		time.clear();
		time.set(2014, Calendar.MARCH, day, 9, 0, 0);
		// Creation and update times are the current time, while the entry's own time is the fixed
		// one above.
		Content c = new Content(Util.generateContentUUID(user), time, book.getBookUUID(), title, text, 0, 0, "{}",
				user, Calendar.getInstance(), user, Calendar.getInstance(), 0, 1);
		ContentDbAdapter.getInstance(ctx).insertContent(c);
		return c;
	}

	/** A media row of the entry with its file (and a thumbnail for a photo), as the editor stores them. */
	private Media media(Content c, int type, String description) throws Exception {
		String uuid = Util.generateMediaUUID(user);
		File file = FileAdapter.getInstance(ctx).getMediaFile(book.getBookUUID(), uuid, type == 1 ? "jpg" : "mp4");
		String thumb = "";
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Whatever the extension, the file holds an 8x8 PNG, which is enough for the preview
			// and viewer to decode.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		if (type == 1) {
			File t = FileAdapter.getInstance(ctx).getMediaFile(book.getBookUUID(), uuid, "thumb_jpg");
			// Only photos get a thumbnail file, a plain copy of the main file. Other types keep an
			// empty thumbnail URL.
			Files.copy(file.toPath(), t.toPath());
			thumb = Uri.fromFile(t).toString();
		}
		Media m = new Media(uuid, c.getContentUUID(), book.getBookUUID(), Uri.fromFile(file).toString(), thumb, type,
				description, "{}", user);
		MediaDbAdapter.getInstance(ctx).insertMedia(m);
		return m;
	}

	/** Types the keyword and taps search; answers the screen once the results show. */
	private SearchActivity search(SearchActivity s, String keyword) throws Exception {
		EditText field = (EditText) s.findViewById(R.id.keyword_text);
		shadowOf(s).setCurrentFocus(field); // the user tapped the field
		field.setText(keyword);
		s.findViewById(R.id.search_button).performClick();
		ListView results = (ListView) s.findViewById(R.id.result_list);
		// The dialog is taken right after the click, so the search must show its progress dialog
		// before the click returns. Otherwise an older dialog would be waited on.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil("results", () -> !progress.isShowing());
		assertEquals(View.VISIBLE, results.getVisibility());
		// Without populateItems the list has no child views, and getChildAt in later steps would
		// return null.
		shadowOf(results).populateItems();
		return s;
	}

	private SearchActivity searchScreen(String keyword) throws Exception {
		return search(Robolectric.buildActivity(SearchActivity.class).setup().get(), keyword);
	}

	/** Taps the n-th result and opens the entry screen that it starts. */
	private ActivityController<ShowContentActivity> open(SearchActivity s, int n) {
		ListView results = (ListView) s.findViewById(R.id.result_list);
		// Row n must already exist as a child view, which search() ensures through populateItems.
		results.performItemClick(results.getChildAt(n), n, 0);
		Intent show = shadowOf(s).getNextStartedActivity();
		// The controller is returned rather than the activity so a test can pause and resume the
		// screen around another activity.
		return Robolectric.buildActivity(ShowContentActivity.class, show).setup();
	}

	private static ViewPager pager(ShowContentActivity a) {
		return (ViewPager) a.findViewById(R.id.show_content_pager);
	}

	/** The shown page whose title holds the text (the pager recycles three page views). */
	private static View page(ShowContentActivity a, String title) {
		// Page views are matched by the title containing the text, so "Trip" also matches "Trip
		// one". The first match in the pager's child order wins, not the one in adapter order.
		ViewPager pager = pager(a);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View p = pager.getChildAt(i);
			if (text(p, R.id.title_text).contains(title)) return p;
		}
		throw new AssertionError("no page " + title);
	}

	/** Swipes the pager to the entry at that position and lets it settle. */
	private static void swipe(ShowContentActivity a, int position) throws InterruptedException {
		pager(a).setCurrentItem(position, true);
		// The smooth scroll only settles after main-looper work runs, hence the wait before any
		// check.
		idle(100);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void answer(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Runs what the button click posted, such as the database update and list refresh, before
		// the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
	}

	private static Dialog typeInLatestDialog(int field, String text) {
		// Uses whichever dialog was shown last, so it must be called right after the action that
		// opens the wanted dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(field)).setText(text);
		return d;
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void readingSwipesThroughItsListAndReturnsFromTheEditor() throws Exception {
		diary();
		// Four entries on days 1 to 4. "trip" matches Walk by its text, Trip one by its title and
		// Shop by its text, but not Home.
		entry("Walk", "park trip", 1);
		entry("Trip one", "beach", 2);
		entry("Shop", "trip to market", 3);
		entry("Home", "rest", 4);
		SearchActivity s = searchScreen("trip");
		// Result 1 is Trip one. The pager gets the three results in date order and starts at that
		// position.
		ActivityController<ShowContentActivity> c = open(s, 1);
		ShowContentActivity a = c.get();
		ViewPager pager = pager(a);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		View p = page(a, "Trip one");
		assertEquals("09:00 Trip one", text(p, R.id.title_text));
		assertEquals("beach", text(p, R.id.description_text));
		assertEquals("《Diary》 ", text(p, R.id.book_name));
		assertTrue(text(p, R.id.content_time_text).startsWith("2014-03-02"));

		// Position 2 is the last of three results, and position 0 is the first.
		swipe(a, 2);
		assertEquals(ctx.getString(R.string.last_page), toast());
		swipe(a, 1);
		// Clears the last toast so the next check can only see a toast from the swipe to 0.
		ShadowToast.reset();
		swipe(a, 0);
		assertEquals(ctx.getString(R.string.first_page), toast());
		assertEquals("park trip", text(page(a, "Walk"), R.id.description_text));

		// Edit the shown entry and come back to it.
		a.findViewById(R.id.edit_button).performClick();
		IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(EditContentActivity.class.getName(), edit.intent.getComponent().getClassName());
		// The reading screen is paused while the editor runs, and resumed after the result, the
		// order a real return would follow.
		c.pause();
		EditContentActivity ed = Robolectric.buildActivity(EditContentActivity.class, edit.intent).setup().get();
		((EditText) ed.findViewById(R.id.description_text)).setText("park trip, rain");
		ed.findViewById(R.id.save_button).performClick();
		assertTrue(ed.isFinishing());
		// The editor's own result code and data are handed back, as Android does when the editor
		// finishes.
		shadowOf(a).receiveResult(edit.intent, shadowOf(ed).getResultCode(), shadowOf(ed).getResultIntent());
		c.resume();
		// After the edit the pager stays on the edited entry and shows its new text. The reading
		// screen then reports RESULT_OK to whatever opened it.
		assertEquals(0, pager.getCurrentItem());
		assertEquals("park trip, rain", text(page(a, "Walk"), R.id.description_text));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void photosOpenInTheViewerAndVoiceAndVideoGoToAPlayer() throws Exception {
		diary();
		Content c = entry("Trip", "sea", 5);
		Media photo = media(c, 1, "boat");
		media(c, 1, "sunset");
		Media voice = media(c, 3, "waves");
		// One entry with two photos, a voice clip and a video; the list shows them in insertion
		// order.
		Media video = media(c, 2, "");
		ShowContentActivity a = open(searchScreen("Trip"), 0).get();
		ListView list = (ListView) page(a, "Trip").findViewById(R.id.media_listview);
		shadowOf(list).populateItems();
		assertEquals(4, list.getAdapter().getCount());

		list.getChildAt(1).findViewById(R.id.media_preview_image).performClick();
		PopupWindow viewer = shadowOf(a.getApplication()).getLatestPopupWindow();
		assertTrue(viewer.isShowing());
		TextView caption = (TextView) viewer.getContentView().findViewById(R.id.description_text);
		// The caption counts photos only: row 1 is the second of two, so the voice and video rows
		// are left out of "(2/2)".
		assertEquals("(2/2) sunset", caption.getText().toString());
		// A swipe to the right goes back to the first photo; "view original" hands it to a viewer.
		View screen = viewer.getContentView().getRootView();
		long t = SystemClock.uptimeMillis();
		// The touch moves from x 10 to x 300 within 40 ms, a rightward fling that pages back to
		// the previous photo.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 100, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 100, 0));
		assertEquals("(1/2) boat", caption.getText().toString());
		viewer.getContentView().findViewById(R.id.view_origin_img).performClick();
		assertFalse(viewer.isShowing());
		Intent original = shadowOf(a).getNextStartedActivity();
		assertEquals("image/*", original.getType());
		// "view original" closes the popup and hands over the file URI built from the stored
		// photo's path.
		assertEquals(Uri.fromFile(new File(photo.getMediaUri().getPath())), original.getData());

		// Voice and video rows start an ACTION_VIEW intent with the stored media URI and an audio
		// or video MIME type.
		list.getChildAt(2).findViewById(R.id.media_preview_icon).performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("audio/*", play.getType());
		assertEquals(voice.getMediaUri(), play.getData());
		list.getChildAt(3).findViewById(R.id.media_preview_icon).performClick();
		play = shadowOf(a).getNextStartedActivity();
		assertEquals("video/*", play.getType());
		assertEquals(video.getMediaUri(), play.getData());
	}

	@Test
	public void deleteAsksThenRemovesTheEntryWithItsMediaRowsAndFiles() throws Exception {
		diary();
		Content first = entry("Trip one", "", 1);
		// Opened at result 1, Trip two, the entry with the photo and the voice clip.
		Content second = entry("Trip two", "", 2);
		Media photo = media(second, 1, "boat");
		Media voice = media(second, 3, "");
		ActivityController<ShowContentActivity> c = open(searchScreen("Trip"), 1);
		ShowContentActivity a = c.get();

		a.findViewById(R.id.del_button).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.sure_to_delete), shadowOf(ask).getMessage().toString());
		// Declining changes nothing: both entries stay in the pager.
		answer(ask, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, pager(a).getAdapter().getCount());

		a.findViewById(R.id.del_button).performClick();
		answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast(ctx.getString(R.string.deleted)));
		assertEquals(1, pager(a).getAdapter().getCount());
		assertEquals("09:00 Trip one", text(page(a, "Trip one"), R.id.title_text));
		// Deleting removes the media rows and their files, thumbnail included.
		assertTrue(MediaDbAdapter.getInstance(ctx).selectMediaListByContentUUID(second.getContentUUID()).isEmpty());
		assertFalse(new File(photo.getMediaUri().getPath()).exists());
		assertFalse(new File(Uri.parse(photo.getThumbnailURL()).getPath()).exists());
		assertFalse(new File(voice.getMediaUri().getPath()).exists());
		// The entry itself stays flagged until the next sync tells the server.
		List<Content> deleted = ContentDbAdapter.getInstance(ctx).selectDeletedContentList();
		// The content row stays in the database, listed as deleted, so selectDeletedContentList
		// returns it.
		assertEquals(second.getContentUUID(), deleted.get(0).getContentUUID());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		// Deleting the last one left closes the screen.
		a.findViewById(R.id.del_button).performClick();
		answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(ctx.getString(R.string.deleted_no_content_left), toast());
		assertTrue(a.isFinishing());
		// Both deleted entries are then waiting in the deleted list.
		assertEquals(2, ContentDbAdapter.getInstance(ctx).selectDeletedContentList().size());
	}

	/** Sets the lock password on its screen, as a VIP user does from the account screen. */
	private void setLockPassword(String lock) throws Exception {
		// Marks the account as VIP on the test server first, then confirms the lock password with
		// the login password.
		DiaryServer.setVip(EMAIL, true, 30);
		ChangeLockPasswordActivity s = Robolectric.buildActivity(ChangeLockPasswordActivity.class).setup().get();
		((EditText) s.findViewById(R.id.login_passowrd)).setText(PASSWORD);
		((EditText) s.findViewById(R.id.lock_password)).setText(lock);
		s.findViewById(R.id.confirm).performClick();
		// The test goes on only once the screen has finished.
		waitUntil("the lock password", s::isFinishing);
	}

	/**
	 * Reads the entry back from the database by UUID, so checks see stored state rather than the
	 * test's own object. Returns null if no row matches.
	 */
	private Content stored(Content c) {
		for (Content x : ContentDbAdapter.getInstance(ctx).selectAllContents()) {
			if (x.getContentUUID().equals(c.getContentUUID())) return x;
		}
		return null;
	}

	@Test
	public void lockWithANameThenOpenWithTheLockPasswordAndRemoveWithTheLoginPassword() throws Exception {
		diary();
		setLockPassword("lockpw");
		Content c = entry("Secret", "inside", 7);
		entry("Open", "", 8);
		// "e" matches both entries; result 0 is Secret, the earlier day.
		ActivityController<ShowContentActivity> controller = open(searchScreen("e"), 0);
		ShowContentActivity a = controller.get();
		View page = page(a, "Secret");

		a.findViewById(R.id.lock_button).performClick();
		// Locking asks for a lock name in a dialog. The page then shows only its lock part with
		// that name, and the tool bar and edit button turn INVISIBLE.
		click(typeInLatestDialog(R.id.hint_text, "my box"), R.id.confirm);
		assertEquals(View.VISIBLE, page.findViewById(R.id.lock_part).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.detail_part).getVisibility());
		assertEquals("my box", text(page, R.id.hint_text));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.foot_tool_bar).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.edit_button).getVisibility());
		assertTrue(stored(c).isLocked());
		assertEquals("my box", stored(c).getLockName());
		// The locked row is marked for the next sync with sync flag 1.
		assertEquals(1, stored(c).getSyncFlag().intValue());

		// A wrong password is refused; the lock password opens it for this reading only.
		((EditText) page.findViewById(R.id.password)).setText("wrong");
		page.findViewById(R.id.open_lock).performClick();
		assertEquals(ctx.getString(R.string.password_wrong), toast());
		assertEquals(View.VISIBLE, page.findViewById(R.id.lock_part).getVisibility());
		((EditText) page.findViewById(R.id.password)).setText("lockpw");
		page.findViewById(R.id.open_lock).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.detail_part).getVisibility());
		assertEquals("inside", text(page, R.id.description_text));
		assertEquals(View.VISIBLE, a.findViewById(R.id.foot_tool_bar).getVisibility());
		// The right lock password shows the text on this screen only; the stored entry stays
		// locked.
		assertTrue(stored(c).isLocked());

		// Opened again, it is locked; the login password removes the lock for good.
		ShowContentActivity b = open(searchScreen("e"), 0).get();
		// On the new screen the locked page is found among the first two pager children by its
		// visible lock part.
		View locked = pager(b).getChildAt(0).findViewById(R.id.lock_part).getVisibility() == View.VISIBLE
				? pager(b).getChildAt(0) : pager(b).getChildAt(1);
		assertEquals("my box", text(locked, R.id.hint_text));
		((EditText) locked.findViewById(R.id.password)).setText(PASSWORD);
		// remove_lock with the login password clears the lock in the database, and the page shows
		// the text.
		locked.findViewById(R.id.remove_lock).performClick();
		assertFalse(stored(c).isLocked());
		assertEquals("inside", text(page(b, "Secret"), R.id.description_text));
	}

	@Test
	public void theListsPasswordDialogTakesTheLockOrLoginPasswordAndRefusesAWrongOne() throws Exception {
		diary();
		setLockPassword("lockpw");
		Content c = entry("Secret", "inside", 7);
		// The entry is locked before the search, so its result row shows the lock name instead of
		// the title.
		c.lockContent("my box");
		ContentDbAdapter.getInstance(ctx).updateContent(c);
		SearchActivity s = searchScreen("Secret");
		ListView results = (ListView) s.findViewById(R.id.result_list);
		assertEquals("my box", text(results.getChildAt(0), R.id.title_text));

		// Long press, "open lock": a wrong password keeps the dialog, the lock password opens the row.
		results.getOnItemLongClickListener().onItemLongClick(results, results.getChildAt(0), 0, 0);
		// In the long-press menu, item 0 opens the lock and item 1 removes it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Dialog ask = typeInLatestDialog(R.id.password, "wrong");
		click(ask, R.id.confirm);
		assertEquals(ctx.getString(R.string.password_wrong), toast());
		// A wrong password shows a toast and keeps the same dialog open for another try.
		assertTrue(ask.isShowing());
		click(typeInLatestDialog(R.id.password, "lockpw"), R.id.confirm);
		assertFalse(ask.isShowing());
		shadowOf(results).populateItems();
		// The rebuilt row shows the time and title again, while the stored entry stays locked.
		assertEquals("09:00 Secret ", text(results.getChildAt(0), R.id.title_text));
		assertTrue(stored(c).isLocked());

		// "remove lock" with the login password.
		search(s, "Secret");
		results.getOnItemLongClickListener().onItemLongClick(results, results.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(typeInLatestDialog(R.id.password, PASSWORD), R.id.confirm);
		assertFalse(stored(c).isLocked());
	}

	private static List<String> rows(ListView list) {
		shadowOf(list).populateItems();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Label rows have a label_name view and result rows do not, so one helper reads both
			// kinds of list.
			names.add(text(row, row.findViewById(R.id.label_name) != null ? R.id.label_name : R.id.title_text));
		}
		return names;
	}

	@Test
	public void searchFindsTitleOrTextWithDatesAndAnEmptyKeywordListsTheLabels() throws Exception {
		diary();
		entry("[work]Plan", "budget", 3);
		entry("Lunch", "talked about the plan", 5);
		entry("Gym", "legs", 6);
		entry("[home]Tidy", "", 7);
		LabelHelper labels = new LabelHelper(ctx);
		labels.addLabel("work");
		labels.addLabel("home");

		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView labelList = (ListView) s.findViewById(R.id.label_list);
		assertEquals(View.VISIBLE, labelList.getVisibility());
		// Before any search, the labels are listed in the order they were added.
		assertEquals(List.of("work", "home"), rows(labelList));

		ListView results = (ListView) search(s, "plan").findViewById(R.id.result_list);
		assertEquals(View.GONE, labelList.getVisibility());
		// "plan" matches the title "[work]Plan" regardless of case and Lunch by its text; Gym and
		// Tidy do not match.
		assertEquals(List.of("09:00 [work]Plan ", "09:00 Lunch "), rows(results));
		// Each result row shows its entry's date in the created_member_name view, here days 3 and
		// 5.
		assertEquals("2014-03-03", text(results.getChildAt(0), R.id.created_member_name));
		assertEquals("2014-03-05", text(results.getChildAt(1), R.id.created_member_name));
		search(s, "nothing like it");
		assertEquals(0, results.getAdapter().getCount());

		// Back empties the keyword and shows the labels again; tapping one searches for it.
		assertTrue(s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(s.isFinishing());
		assertEquals(View.VISIBLE, labelList.getVisibility());
		// Label 1 is home. Tapping it puts "[home]" in the keyword field and runs that search,
		// which finds only Tidy.
		shadowOf(labelList).performItemClick(1);
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil("the label's entries", () -> !progress.isShowing());
		assertEquals("[home]", ((EditText) s.findViewById(R.id.keyword_text)).getText().toString());
		assertEquals(List.of("09:00 [home]Tidy "), rows(results));
	}

	@Test
	public void labelManagementListsAddsRenamesAndSearchesLabels() throws Exception {
		diary();
		LabelHelper labels = new LabelHelper(ctx);
		labels.addLabel("work");
		labels.addLabel("home");
		Intent intent = new Intent(ctx, SelectLabelActivity.class).putExtra(SelectLabelActivity.EXTRA_MODE,
				SelectLabelActivity.MODE_MANAGEMENT);
		SelectLabelActivity a = Robolectric.buildActivity(SelectLabelActivity.class, intent).setup().get();
		ListView list = (ListView) a.findViewById(R.id.label_list_view);
		assertEquals(ctx.getString(R.string.label_management), text(a.getWindow().getDecorView(), R.id.label_title));
		assertEquals(List.of("work", "home"), rows(list));

		// Add: a new name, then an empty and a duplicate one, which add nothing.
		addLabel(a, "travel");
		addLabel(a, "");
		addLabel(a, "work");
		// After an add the list is sorted by name. The empty name and the duplicate "work" add no
		// row.
		assertEquals(List.of("home", "travel", "work"), rows(list));

		// Rename through the long-press menu, which opens alone; an empty new name keeps the label.
		longPressRow(a, list, 2);
		assertNull(shadowOf(a).getNextStartedActivity()); // no search for the label
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Menu item 1 is rename, and its dialog opens filled with the current name.
		assertEquals("work", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.hint_text)).getText().toString());
		click(typeInLatestDialog(R.id.hint_text, ""), R.id.confirm);
		assertEquals(List.of("home", "travel", "work"), rows(list));
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(typeInLatestDialog(R.id.hint_text, "job"), R.id.confirm);
		// The renamed label keeps its position; the list is not re-sorted.
		assertEquals(List.of("home", "travel", "job"), rows(list));
		Label old = null;
		for (Label l : LabelDbAdapter.getInstance(ctx).selectUpdatedLabelList()) if (l.getLabelName().equals("work")) old = l;
		// The old name stays in the label table with delete flag 1.
		assertEquals(1, old.getDeleteFlag()); // kept for the next sync to tell the server

		// Tapping a label searches for it.
		shadowOf(list).performItemClick(2);
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		// Tapping a label starts SearchActivity with the bracketed label name as its keyword.
		assertEquals("[job]", search.getStringExtra(SearchActivity.EXTRA_KEYWORD));

		// In the editor's label screen a long press opens the menu and ticks nothing; a ticked
		// label renamed there stays ticked under its new name.
		SelectLabelActivity select = Robolectric.buildActivity(SelectLabelActivity.class,
				new Intent(ctx, SelectLabelActivity.class).putExtra(SelectLabelActivity.EXTRA_FULL_TITLE, "[job]Lunch"))
				.setup().get();
		ListView selectList = (ListView) select.findViewById(R.id.label_list_view);
		longPressRow(select, selectList, 0);
		// On the editor's label screen the long press shows the menu and leaves row 0 unticked.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		shadowOf(selectList).populateItems();
		assertFalse(((CheckBox) selectList.getChildAt(0).findViewById(R.id.label_check)).isChecked());
		selectList.getOnItemLongClickListener().onItemLongClick(selectList, selectList.getChildAt(2), 2, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Row 2 is the job label, ticked from the title "[job]Lunch". Renaming it to task keeps it
		// ticked, so confirming returns "[task]Lunch".
		click(typeInLatestDialog(R.id.hint_text, "task"), R.id.confirm);
		select.findViewById(R.id.confirm_button).performClick();
		assertEquals("[task]Lunch", shadowOf(select).getResultIntent().getStringExtra(SelectLabelActivity.EXTRA_FULL_TITLE));
	}

	private static void addLabel(SelectLabelActivity a, String name) {
		// On this screen confirm_button opens the dialog that asks for a new label name.
		a.findViewById(R.id.confirm_button).performClick();
		click(typeInLatestDialog(R.id.hint_text, name), R.id.confirm);
	}
}
