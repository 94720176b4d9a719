/*
 * Tests the diary home screen with Robolectric against an account and data that each test sets up.
 * home() logs in, writes two books and four entries straight into the local tables, then start()
 * builds MainActivity and blocks until its opening sync ends, so the lists are filled before any
 * check. Helpers then act as the user does, through the menu dialog, the date picker, touch events
 * on the timeline strip, long presses and key events. They read results back from row maps, header
 * text, saved preferences and the intents the screen queued. Several helpers reach private fields
 * by reflection (mHandler, mCells, exitTime) to wait on or steer state the screen keeps to itself.
 */
package cn.privodor.happibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.brivotor.recollection.R;
import cn.privodor.happibox.activity.BookActivity;
import cn.privodor.happibox.activity.EditContentActivity;
import cn.privodor.happibox.activity.MainActivity;
import cn.privodor.happibox.activity.ShowContentActivity;
import cn.privodor.happibox.activity.VipActivity;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.db.UserPrefDbAdapter;
import cn.privodor.happibox.model.Book;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.server.DiaryServer;
import cn.privodor.happibox.task.APIRequest;
import cn.privodor.happibox.widget.CalendarView;
import cn.privodor.happibox.widget.Cell;
import cn.privodor.happibox.widget.ContentListViewHolder;
import cn.privodor.happibox.widget.MenuDialog;
import cn.privodor.happibox.widget.MonthlyTimelineView;
import cn.privodor.happibox.widget.RequireVipDialog;
import cn.privodor.happibox.widget.SelectBookDialog;
import cn.privodor.happibox.widget.SelectThemeDialog;

/**
 * The diary home screen (day pages, calendar, going to a day, book filter, themes, new entry, menu,
 * Back) and the entry list's long-press menu, logged in against the server replacement.
 */
public class HomeTest extends AppTest {
	/**
	 * One account for the whole class; its password also opens locked entries.
	 */
	private static final String EMAIL = "amy@example.com", PASSWORD = "secret1";
	/**
	 * The logged-in user's id, set by home() or the shared-book test, and used as the owner of the
	 * books and entries written here.
	 */
	private int me;
	private Book diary, travel;
	/**
	 * Filled by home(); threeAgo and fiveAgo are the only past days that have entries.
	 */
	private Calendar today, threeAgo, fiveAgo;

	// ---- the user's data and the home screen ----

	private Content entry(Book book, Calendar time, String title) {
		// Written straight into the local table, bypassing the editor, so start() finds the entry
		// on its first load.
		Content c = new Content(Util.generateContentUUID(me), time, book.getBookUUID(), title, "", 0, 0, "{}",
				me, Calendar.getInstance(), me, Calendar.getInstance(), 0, 1);
		ContentDbAdapter.getInstance(ctx).insertContent(c);
		return c;
	}

	private Book book(String name) {
		Book b = new Book(name, me);
		b.setSyncFlag(1);
		BookDbAdapter.getInstance(ctx).insertBook(b);
		return b;
	}

	private static Calendar daysAgo(int days) {
		// Starts from Util's calendar for today, so a negative count gives a future day:
		// daysAgo(-1) is tomorrow.
		Calendar c = Util.getTodayCalendar();
		c.add(Calendar.DAY_OF_MONTH, -days);
		return c;
	}

	/** Two books; today "one" (Diary) and "two" (Travel), three days ago "old", five days ago "older". */
	private MainActivity home() throws Exception {
		// Registers and logs in, keeping the returned user id as owner for the data below.
		me = registerAndLogin(EMAIL, PASSWORD);
		diary = book("Diary");
		travel = book("Travel");
		today = Util.getTodayCalendar();
		threeAgo = daysAgo(3);
		fiveAgo = daysAgo(5);
		entry(diary, today, "one");
		entry(travel, today, "two");
		entry(diary, threeAgo, "old");
		entry(diary, fiveAgo, "older");
		// The data exists before the screen starts, so its first load already shows it.
		return start();
	}

	/** Starts the home screen and waits for the sync it starts with. */
	private MainActivity start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The handler and its isSyncing method are private, so reflection reaches them; the wait
		// ends once isSyncing returns false.
		Field handler = MainActivity.class.getDeclaredField("mHandler");
		handler.setAccessible(true);
		Object h = handler.get(main);
		Method syncing = h.getClass().getDeclaredMethod("isSyncing");
		syncing.setAccessible(true);
		waitUntil("the start sync", () -> {
			try {
				return !(Boolean) syncing.invoke(h);
			} catch (Exception e) {
				// Reflection failures surface as test failures.
				throw new AssertionError(e);
			}
		});
		// Runs the UI work the sync posted to the main looper, so the lists are refreshed before
		// returning.
		idleMain();
		return main;
	}

	private static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String str(int id) {
		return ctx.getString(id);
	}

	private static String day(Calendar c) {
		// Locale.US keeps digits and format fixed, so dates can be compared as plain strings.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
	}

	private static ContentListViewHolder dailyList(MainActivity main) {
		ViewPager pager = (ViewPager) main.mDailyPage.findViewById(R.id.content_list_pagerview);
		// The holder for the pager's current page is the day on screen.
		return main.mDailyPage.getViewHolder(pager.getCurrentItem());
	}

	private static ListView calendarList(MainActivity main) {
		return (ListView) main.mCalendarPage.findViewById(R.id.calendar_listview);
	}

	/** The titles the rows show. */
	private static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Titles come from the adapter's row maps, trimmed, whether or not the rows are laid
			// out as views.
			titles.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("title_text").toString().trim());
		}
		return titles;
	}

	private static String header(View page) {
		return ((TextView) page.findViewById(R.id.show_date)).getText().toString();
	}

	private static MonthlyTimelineView strip(View page) {
		return (MonthlyTimelineView) page.findViewById(R.id.timelineViewHorizontal);
	}

	/** The day the timeline strip rests on. */
	private static String stripDay(View page) {
		// Formatted the same way as day(), so the two compare directly.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(strip(page).getDate());
	}

	// ---- what the user does ----

	private static Dialog menu(MainActivity main) {
		main.findViewById(R.id.menu_button).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		// Fails at once if the menu button did not show the menu dialog.
		assertTrue(menu instanceof MenuDialog && menu.isShowing());
		return menu;
	}

	private static void pickDate(MainActivity main, Calendar c) {
		// A plain click on the menu's today button opens the date picker; its long press, used in
		// the tests, jumps straight to today.
		menu(main).findViewById(R.id.today_button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		// Confirms the picked date; the idle lets the page refresh before the checks.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMain();
	}

	/**
	 * A slow drag across the middle of a view by dx pixels (at most 10 a step, so that it neither
	 * flings nor turns into a long press), held still before the finger lifts.
	 */
	private static void drag(View view, float dx) {
		// Every event shares one down time, as events of a single gesture must.
		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f, moved = 0;
		touch(view, MotionEvent.ACTION_DOWN, down, x, y);
		while (moved != dx) {
			// 20 ms pass before the first move and 300 ms between later ones; for example, a dx of
			// 30 moves to 10, 20 and 30 pixels, then waits 600 ms before lifting at x + 30.
			later(moved == 0 ? 20 : 300);
			// Steps of at most 10 pixels toward dx, clamped so that the loop ends exactly on dx
			// whatever its sign.
			moved = dx > 0 ? Math.min(dx, moved + 10) : Math.max(dx, moved - 10);
			touch(view, MotionEvent.ACTION_MOVE, down, x + moved, y);
		}
		later(600);
		touch(view, MotionEvent.ACTION_UP, down, x + dx, y);
		idleMain();
	}

	/** Long-presses a row and answers the menu with the given item. */
	private static void rowMenu(MainActivity main, ListView list, int row, int item) {
		longPressRow(main, list, row);
		// The item is a menu position; in the tests, 0 is edit, 2 view, 4 copy and 5 share on an
		// unlocked row.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		idleMain();
	}

	private static Cell cell(MainActivity main, Calendar day) throws Exception {
		// CalendarView keeps its cells in the private mCells, a grid of weeks.
		Field cells = CalendarView.class.getDeclaredField("mCells");
		cells.setAccessible(true);
		for (Cell[] week : (Cell[][]) cells.get(main.mCalendarPage.findViewById(R.id.calendar))) {
			for (Cell c : week) {
				// Days are matched by their yyyy-MM-dd string, so the time of day does not matter.
				if (day(c.getCalendar()).equals(day(day))) return c;
			}
		}
		// Fails when the day is not in the calendar's current grid.
		throw new AssertionError("no cell for " + day(day));
	}

	private static void key(Activity activity, int code) {
		// A down followed by an up, as a real key press delivers them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	// ---- day pages, calendar page and the menu ----

	@Test
	public void pagesSwitchFromTheMenuAndTheChoiceIsKeptForTheNextStart() throws Exception {
		MainActivity main = home();
		// On first start the day page shows today's two entries.
		assertEquals(View.VISIBLE, main.mDailyPage.getVisibility());
		assertEquals(List.of("one", "two"), rows(dailyList(main).listView));
		assertEquals(day(today), header(main.mDailyPage));

		Dialog menu = menu(main);
		// The menu hides the button for the page already shown.
		assertEquals(View.GONE, menu.findViewById(R.id.list_mode_button).getVisibility());
		menu.findViewById(R.id.calendar_mode_button).performClick();
		// Choosing the calendar closes the menu, switches pages and saves calendar as the default
		// page.
		assertFalse(menu.isShowing());
		assertEquals(View.VISIBLE, main.mCalendarPage.getVisibility());
		assertEquals(View.INVISIBLE, main.mDailyPage.getVisibility());
		assertEquals(List.of("one", "two"), rows(calendarList(main)));
		assertEquals("calendar", UserPrefDbAdapter.getInstance(ctx).getDefaultShowPage());

		// A second home screen built now opens on the calendar, read from the saved preference.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, next.mCalendarPage.getVisibility());
		assertEquals(View.INVISIBLE, next.mDailyPage.getVisibility());

		// The Menu key opens the same menu, offering the list now.
		key(next, KeyEvent.KEYCODE_MENU);
		menu = ShadowDialog.getLatestDialog();
		assertTrue(menu instanceof MenuDialog && menu.isShowing());
		assertEquals(View.GONE, menu.findViewById(R.id.calendar_mode_button).getVisibility());
		menu.findViewById(R.id.list_mode_button).performClick();
		assertEquals(View.VISIBLE, next.mDailyPage.getVisibility());
		// Going back to the list saves timeline as the default.
		assertEquals("timeline", UserPrefDbAdapter.getInstance(ctx).getDefaultShowPage());
	}

	@Test
	public void chosenDayAndTodayOnBothPages() throws Exception {
		MainActivity main = home();
		pickDate(main, threeAgo);
		// Only that day's entry shows, and the header and the strip both move to it; a toast shows
		// its year and month.
		assertEquals(List.of("old"), rows(dailyList(main).listView));
		assertEquals(day(threeAgo), header(main.mDailyPage));
		assertEquals(day(threeAgo), stripDay(main.mDailyPage));
		assertEquals(Util.getDateTimeString(threeAgo, str(R.string.yyyyMM)), ShadowToast.getTextOfLatestToast());
		// A long press on today returns to today.
		menu(main).findViewById(R.id.today_button).performLongClick();
		assertEquals(List.of("one", "two"), rows(dailyList(main).listView));
		assertEquals(day(today), header(main.mDailyPage));

		// The same steps on the calendar page select the day there, and its header shows the month
		// rather than the day.
		menu(main).findViewById(R.id.calendar_mode_button).performClick();
		pickDate(main, fiveAgo);
		assertEquals(day(fiveAgo), day(main.mCalendarPage.getSelectedDate()));
		assertEquals(List.of("older"), rows(calendarList(main)));
		assertEquals(Util.getDateTimeString(fiveAgo, str(R.string.yyyyMM)), header(main.mCalendarPage));
		assertEquals(day(fiveAgo), stripDay(main.mCalendarPage));
		menu(main).findViewById(R.id.today_button).performLongClick();
		assertEquals(day(today), day(main.mCalendarPage.getSelectedDate()));
		assertEquals(List.of("one", "two"), rows(calendarList(main)));

		// Back from the editor with an entry: the page goes to the entry's day.
		Content c = entry(travel, fiveAgo, "edited");
		// Only the result matters here: the started intent is taken and answered with an entry
		// dated five days ago, so the calendar moves to that day and lists it after older.
		main.findViewById(R.id.input_button).performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("content", c));
		assertEquals(List.of("older", "edited"), rows(calendarList(main)));
	}

	@Test
	public void draggingTheTimelineStripGoesToTheDayUnderItsMarker() throws Exception {
		MainActivity main = home();
		// The test takes one day on the strip as 10 density-independent pixels converted by the
		// screen density; at density 1.5, three days make a 45 pixel drag.
		float dayWidth = 10 * ctx.getResources().getDisplayMetrics().density;
		// Dragging right brings earlier days under the marker.
		drag(strip(main.mDailyPage), 3 * dayWidth);
		assertEquals(day(threeAgo), header(main.mDailyPage));
		assertEquals(List.of("old"), rows(dailyList(main).listView));
		assertEquals(day(threeAgo), stripDay(main.mDailyPage));
		// Dragging back by the same amount returns to today.
		drag(strip(main.mDailyPage), -3 * dayWidth);
		assertEquals(day(today), header(main.mDailyPage));
		assertEquals(List.of("one", "two"), rows(dailyList(main).listView));

		menu(main).findViewById(R.id.calendar_mode_button).performClick();
		// The calendar page's own strip selects the day in the same way.
		drag(strip(main.mCalendarPage), 5 * dayWidth);
		assertEquals(day(fiveAgo), day(main.mCalendarPage.getSelectedDate()));
		assertEquals(List.of("older"), rows(calendarList(main)));
	}

	private static void swipe(MainActivity main, int pages) {
		ViewPager pager = (ViewPager) main.mDailyPage.findViewById(R.id.content_list_pagerview);
		// Jumps without smooth scrolling; idling lets the page change update the header and the
		// list.
		pager.setCurrentItem(pager.getCurrentItem() + pages, false);
		idleMain();
	}

	@Test
	public void swipingGoesDayByDayOverTheDaysWithEntriesOnly() throws Exception {
		MainActivity main = home();
		// One page back is three days ago rather than yesterday, since days without entries get no
		// page.
		swipe(main, -1);
		assertEquals(day(threeAgo), header(main.mDailyPage));
		assertEquals(day(threeAgo), stripDay(main.mDailyPage));
		assertEquals(List.of("old"), rows(dailyList(main).listView));
		swipe(main, -1);
		assertEquals(day(fiveAgo), header(main.mDailyPage));
		assertEquals(List.of("older"), rows(dailyList(main).listView));
		swipe(main, 1);
		assertEquals(day(threeAgo), header(main.mDailyPage));
		assertEquals(List.of("old"), rows(dailyList(main).listView));
	}

	// ---- book filter ----

	@Test
	public void bookFilterTicksLongPressKeepsOneBookAndEditOpensBooks() throws Exception {
		MainActivity main = home();
		// This button on the main screen shows a hint dialog first, so its confirm is pressed
		// before the book dialog is read.
		main.findViewById(R.id.theme_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick(); // the one-time hint
		SelectBookDialog books = (SelectBookDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) books.findViewById(R.id.book_listView);
		// Idle so the dialog's book list is filled before it is counted.
		idleMain();
		assertEquals(2, list.getAdapter().getCount());

		// Each tap toggles a book's tick and refilters both pages at once.
		shadowOf(list).performItemClick(1); // Travel off
		assertEquals(List.of("one"), rows(dailyList(main).listView));
		assertEquals(List.of("one"), rows(calendarList(main)));
		shadowOf(list).performItemClick(0); // Diary off too: nothing shows
		assertEquals(List.of(), rows(dailyList(main).listView));
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		assertEquals(List.of("one", "two"), rows(dailyList(main).listView));

		// A long press on Travel keeps only that book, closes the dialog and toasts the book's
		// name.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		assertFalse(books.isShowing());
		assertEquals("Travel", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("two"), rows(dailyList(main).listView));

		main.findViewById(R.id.theme_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		books = (SelectBookDialog) ShadowDialog.getLatestDialog();
		list = (ListView) books.findViewById(R.id.book_listView);
		idleMain();
		// Reopened, the ticks show the filter was kept: Diary off, Travel on.
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.book_check)).isChecked());
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.book_check)).isChecked());
		books.findViewById(R.id.edit_book_button).performClick();
		assertFalse(books.isShowing());
		// The edit button closes the dialog and opens BookActivity.
		assertEquals(BookActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- themes ----

	private static void themeMenu(MainActivity main, int item) {
		// Themes are reached from the menu; in the alert, item 0 is the built-in backgrounds and
		// item 1 the user's own picture.
		menu(main).findViewById(R.id.theme_button).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		idleMain();
	}

	@Test
	public void builtInBackgroundsAndMyPictureAsksANonVipUserToBuy() throws Exception {
		MainActivity main = home();
		themeMenu(main, 0);
		SelectThemeDialog themes = (SelectThemeDialog) ShadowDialog.getLatestDialog();
		themes.findViewById(R.id.theme2).performClick();
		assertFalse(themes.isShowing());
		// theme2 sets drawable bg_3 on the main container, and a newly built home screen shows the
		// same, so the choice is stored.
		assertEquals(R.drawable.bg_3,
				shadowOf(main.findViewById(R.id.main_contain).getBackground()).getCreatedFromResId());
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(R.drawable.bg_3,
				shadowOf(next.findViewById(R.id.main_contain).getBackground()).getCreatedFromResId());

		// Without VIP, the own-picture item shows the VIP dialog with the background hint and
		// starts no picker.
		themeMenu(main, 1);
		Dialog vip = ShadowDialog.getLatestDialog();
		assertTrue(vip instanceof RequireVipDialog);
		assertEquals(str(R.string.require_vip_background), ((TextView) vip.findViewById(R.id.hint_text)).getText().toString());
		assertNull(shadowOf(main).getNextStartedActivity()); // no picture picker
		vip.findViewById(R.id.confirm).performClick();
		// Confirming goes to VipActivity with buy_now set to true.
		Intent buy = shadowOf(main).getNextStartedActivity();
		assertEquals(VipActivity.class.getName(), buy.getComponent().getClassName());
		assertTrue(buy.getBooleanExtra("buy_now", false));
	}

	@Test
	public void myPictureForAVipUserIsPickedCroppedAndShown() throws Exception {
		// The account is registered and made VIP on the server replacement before home() logs in.
		register(EMAIL, PASSWORD);
		DiaryServer.setVip(EMAIL, true, 30);
		MainActivity main = home();
		themeMenu(main, 1);
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		Uri picture = Uri.parse("content://media/external/images/media/7");
		// The picked Uri is passed on unchanged as the crop intent's data.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picture, crop.getData());
		File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());

		// The crop tool writes the picture where it was asked to.
		out.getParentFile().mkdirs();
		// Its parent folder is created first, then a small 32 by 48 JPEG is written at the
		// EXTRA_OUTPUT path.
		try (FileOutputStream os = new FileOutputStream(out)) {
			Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		// No data comes back; the screen reads the file, stores bg_my under theme_bg and shows a
		// bitmap background, which also appears on the next start.
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals("bg_my", KVDbAdapter.getInstance(ctx).getValue("theme_bg"));
		assertTrue(main.findViewById(R.id.main_contain).getBackground() instanceof BitmapDrawable);
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(next.findViewById(R.id.main_contain).getBackground() instanceof BitmapDrawable);
	}

	// ---- new entry, Back ----

	@Test
	public void inputButtonAndALongPressOnACalendarDayOpenANewEntry() throws Exception {
		MainActivity main = home();
		main.findViewById(R.id.input_button).performClick();
		Intent write = shadowOf(main).getNextStartedActivity();
		assertEquals(EditContentActivity.class.getName(), write.getComponent().getClassName());
		// From the day page the intent carries mode 1 and no datetime.
		assertEquals(1, write.getIntExtra("mode", 0));
		assertNull(write.getSerializableExtra("datetime")); // the editor's own default: now

		menu(main).findViewById(R.id.calendar_mode_button).performClick();
		pickDate(main, threeAgo);
		main.findViewById(R.id.input_button).performClick();
		// From the calendar page the intent carries the selected day.
		assertEquals(day(threeAgo), day((Calendar) shadowOf(main).getNextStartedActivity().getSerializableExtra("datetime")));

		Calendar tomorrow = daysAgo(-1);
		Cell cell = cell(main, tomorrow);
		// A long press at the centre of tomorrow's cell, taken from its bounds, opens the editor
		// on that day and selects the day.
		longPress(main, main.mCalendarPage.findViewById(R.id.calendar), cell.getBound().centerX(), cell.getBound().centerY());
		write = shadowOf(main).getNextStartedActivity();
		assertEquals(EditContentActivity.class.getName(), write.getComponent().getClassName());
		assertEquals(day(tomorrow), day((Calendar) write.getSerializableExtra("datetime")));
		assertEquals(day(tomorrow), day(main.mCalendarPage.getSelectedDate()));
	}

	@Test
	public void backTwiceWithinFourSecondsLeaves() throws Exception {
		MainActivity main = home();
		// The first Back only shows the toast and keeps the screen open.
		key(main, KeyEvent.KEYCODE_BACK);
		assertFalse(main.isFinishing());
		assertEquals(str(R.string.back_key_again_to_exit), ShadowToast.getTextOfLatestToast());

		// A second press after more than four seconds only warns again.
		Field pressed = MainActivity.class.getDeclaredField("exitTime");
		pressed.setAccessible(true);
		// exitTime holds the last Back time; moving it 5000 ms earlier makes the next press count
		// as more than four seconds later.
		pressed.setLong(main, pressed.getLong(main) - 5000);
		ShadowToast.reset();
		key(main, KeyEvent.KEYCODE_BACK);
		assertFalse(main.isFinishing());
		assertEquals(str(R.string.back_key_again_to_exit), ShadowToast.getTextOfLatestToast());

		SecurityManager before = System.getSecurityManager();
		// The confirmed Back exits the process, so this manager turns System.exit into an
		// exception carrying the status while allowing every other permission check, which keeps
		// the test process alive.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			key(main, KeyEvent.KEYCODE_BACK);
			fail("the app did not leave");
		} catch (SecurityException e) {
			// The exit status is 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored so that later tests run without it.
			System.setSecurityManager(before);
		}
		assertTrue(main.isFinishing());
	}

	// ---- the entry list's long-press menu ----

	@Test
	public void longPressMenuEditsViewsCopiesAndShares() throws Exception {
		MainActivity main = home();
		ListView list = dailyList(main).listView;
		// The first row's entry, used to compare UUIDs with the queued intents.
		Content one = dailyList(main).contentList.get(0).content;

		rowMenu(main, list, 0, 0);
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(EditContentActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(2, edit.getIntExtra("mode", 0));
		assertEquals(one.getContentUUID(), edit.getStringExtra("content_uuid"));

		rowMenu(main, list, 0, 2);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(ShowContentActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(one.getContentUUID(), view.getStringExtra("content_uuid"));

		// Copy writes a new entry with a new UUID but the same title and day, and opens it.
		rowMenu(main, list, 0, 4);
		String copy = shadowOf(main).getNextStartedActivity().getStringExtra("content_uuid");
		assertFalse(one.getContentUUID().equals(copy));
		Content copied = ContentDbAdapter.getInstance(ctx).selectContentByUUID(copy);
		assertEquals("one", copied.getTitle());
		assertEquals(day(today), day(copied.getContentTime()));

		rowMenu(main, list, 1, 5); // synced first, then shared with its link
		// The share runs after a sync off the main thread, so the test polls until the chooser is
		// queued.
		waitUntil("the chooser", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The chooser wraps a send intent whose text includes the entry's title.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("two"));
	}

	@Test
	public void lockedEntryAsksForThePasswordBeforeItShows() throws Exception {
		MainActivity main = home();
		ListView list = dailyList(main).listView;
		// Item 3 locks the entry; the text typed is shown in place of the title, and the stored
		// row is locked and marked with sync flag 1.
		rowMenu(main, list, 0, 3);
		Dialog lock = ShadowDialog.getLatestDialog();
		((EditText) lock.findViewById(R.id.hint_text)).setText("secret");
		lock.findViewById(R.id.confirm).performClick();
		assertEquals(List.of("secret", "two"), rows(list));
		Content stored = ContentDbAdapter.getInstance(ctx).selectContentByUUID(dailyList(main).contentList.get(0).content.getContentUUID());
		assertTrue(stored.isLocked());
		assertEquals(1, (int) stored.getSyncFlag());

		// A locked row offers only open lock and remove lock; tapping its picture asks the password too.
		longPressRow(main, list, 0);
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		// The locked row's menu has just two items.
		assertEquals(2, options.getListView().getAdapter().getCount());
		options.dismiss();
		// Tapping the preview asks for the account password.
		list.getChildAt(0).findViewById(R.id.media_preview_image).performClick();
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.password)).setText("wrong");
		password.findViewById(R.id.confirm).performClick();
		// A wrong password shows a toast and keeps the dialog, and the row stays hidden.
		assertEquals(str(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
		assertTrue(password.isShowing());
		assertEquals(List.of("secret", "two"), rows(list));
		((EditText) password.findViewById(R.id.password)).setText(PASSWORD);
		password.findViewById(R.id.confirm).performClick();
		assertFalse(password.isShowing());
		assertEquals(List.of("one", "two"), rows(list));

		// Opened for this look only: the next load shows it locked again; remove lock keeps it open.
		main.listRefresh();
		assertEquals(List.of("secret", "two"), rows(list));
		// Item 1 is remove lock; after the password, a reload still shows the real title.
		rowMenu(main, list, 0, 1);
		password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.password)).setText(PASSWORD);
		password.findViewById(R.id.confirm).performClick();
		main.listRefresh();
		assertEquals(List.of("one", "two"), rows(list));
	}

	@Test
	public void entryOfABookSharedReadOnlyCannotBeEditedDeletedOrLocked() throws Exception {
		// The helper gives another account's user_id and token, used to post an entry into book
		// bbenbook dated today in seconds since the epoch.
		JSONObject ben = benWithBook();
		APIRequest post = new APIRequest(ctx, "post_content_list");
		post.addParam("user_id", ben.getInt("user_id"));
		post.addParam("token", ben.getString("token"));
		post.addParam("content_list", "[{\"content_uuid\":\"cbenentry\",\"book_uuid\":\"bbenbook\",\"title\":\"ben's day\","
				+ "\"description\":\"\",\"level_flag\":0,\"lock_flag\":0,\"params\":\"{}\",\"delete_flag\":0,"
				+ "\"content_time\":" + Util.getTodayCalendar().getTimeInMillis() / 1000 + "}]");
		// The response is read, so the post has completed before the share.
		post.getJSONResponse();
		me = registerAndLogin(EMAIL, PASSWORD);
		// Shares that book with this account through the server replacement; the start sync then
		// brings the entry down.
		DiaryServer.shareBook("bbenbook", EMAIL, 1);

		MainActivity main = start();
		ListView list = dailyList(main).listView;
		assertEquals(List.of("ben's day"), rows(list));
		// Edit, delete and lock each give the no-permission toast, start nothing and leave no
		// dialog open.
		for (int item : new int[] { 0, 1, 3 }) { // edit, delete, lock
			// Reset so that each checked toast comes from this item.
			ShadowToast.reset();
			rowMenu(main, list, 0, item);
			assertEquals(str(R.string.no_permission_to_operate_this_content), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(main).getNextStartedActivity());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		Content stored = ContentDbAdapter.getInstance(ctx).selectContentByUUID("cbenentry");
		// The stored row is unchanged: not deleted and not locked.
		assertEquals(0, (int) stored.getDeleteFlag());
		assertFalse(stored.isLocked());
	}
}
