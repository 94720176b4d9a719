/*
 * Checks the app's data layer without any server or UI. Before each test, setUp clears the adapter
 * singletons and DBHelper's database map and stores user id 7 as the current user through
 * PreferenceAdapter. The tests then write books and entries straight into the databases and read
 * them back through the day and month lists. Other tests check Util's date, UUID and encoding
 * helpers and FileAdapter's media paths.
 */
package cn.privodor.happibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import org.robolectric.RuntimeEnvironment;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.ContentCache;
import cn.privodor.happibox.data.DailyContentList;
import cn.privodor.happibox.data.FileAdapter;
import cn.privodor.happibox.data.MonthlyContentList;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.BookMemberDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.DBHelper;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.db.UserDbAdapter;
import cn.privodor.happibox.db.UserPrefDbAdapter;
import cn.privodor.happibox.model.Book;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.ContentWithMediaList;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	/**
	 * setUp stores this id as the current user's id; every entry in these tests is created and
	 * changed by it.
	 */
	private static final int USER_ID = 7;
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		// The adapters are process-wide singletons holding the previous test's context.
		for (Class<?> c : new Class<?>[] { PreferenceAdapter.class, FileAdapter.class, ContentCache.class,
				ContentDbAdapter.class, BookDbAdapter.class, BookMemberDbAdapter.class, UserDbAdapter.class,
				MediaDbAdapter.class, UserPrefDbAdapter.class }) {
			// Nulls only static fields whose type is the class itself, that is the instance field;
			// the class's other statics are left as they are.
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// The database map outlives a single test, so it is cleared for the next adapter to open
		// its database again on this test's context.
		Field map = DBHelper.class.getDeclaredField("mDBMap");
		map.setAccessible(true);
		((SparseArray<?>) map.get(null)).clear();

		mContext = RuntimeEnvironment.getApplication();
		PreferenceAdapter prefs = PreferenceAdapter.getInstance(mContext);
		prefs.saveCurrentUserEmail("a@example.com");
		prefs.saveUserID("a@example.com", USER_ID);
	}

	/**
	 * clear() first zeroes every field, milliseconds included, so two Calendars built from the
	 * same arguments compare equal, as the assertEquals calls on Calendars need.
	 */
	private Calendar at(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, hour, minute, second);
		return c;
	}

	private Content saveEntry(String bookUUID, Calendar time, String title) {
		Content content = new Content(Util.generateContentUUID(USER_ID), time, bookUUID, title, "", 0, 0, "{}",
				USER_ID, Calendar.getInstance(), USER_ID, Calendar.getInstance(), 0, 1);
		// insertContent must report exactly one row written.
		assertEquals(1, ContentDbAdapter.getInstance(mContext).insertContent(content));
		return content;
	}

	private static Set<String> uuids(List<ContentWithMediaList> list) {
		Set<String> set = new HashSet<String>();
		for (ContentWithMediaList item : list) {
			set.add(item.content.getContentUUID());
		}
		return set;
	}

	@Test
	public void entryIsListedForItsOwnDayAndMonthOnly() {
		Book book = new Book("Diary", USER_ID);
		assertEquals(1, BookDbAdapter.getInstance(mContext).insertBook(book));
		// 23:30 on 31 May: near the day and month boundaries.
		Content may = saveEntry(book.getBookUUID(), at(2013, Calendar.MAY, 31, 23, 30, 0), "late");
		Content june = saveEntry(book.getBookUUID(), at(2013, Calendar.JUNE, 1, 0, 0, 1), "all day");

		// The list is built for noon on 31 May and then moved to other days with setFilters; 30
		// May has no entries.
		DailyContentList day = new DailyContentList(mContext, at(2013, Calendar.MAY, 31, 12, 0, 0));
		assertEquals(Set.of(may.getContentUUID()), uuids(day.getData()));
		day.setFilters(at(2013, Calendar.JUNE, 1, 0, 0, 1));
		assertEquals(Set.of(june.getContentUUID()), uuids(day.getData()));
		day.setFilters(at(2013, Calendar.MAY, 30, 0, 0, 1));
		assertTrue(day.getData().isEmpty());
		// Without a title an entry shows its time, or nothing when it lasts all day.
		may.setTitle(null);
		june.setTitle(null);
		// A timed entry shows "HH:mm " with a trailing space; 00:00:01, the time setToWholeDayDate
		// gives, counts as all day and shows nothing.
		assertEquals("23:30 ", may.getTitleWithTime());
		assertEquals("", june.getTitleWithTime());

		MonthlyContentList month = new MonthlyContentList(mContext, at(2013, Calendar.MAY, 1, 0, 0, 1));
		assertEquals(Set.of(may.getContentUUID()), uuids(month.getData()));
		month.setFilters(at(2013, Calendar.JUNE, 15, 0, 0, 1));
		assertEquals(Set.of(june.getContentUUID()), uuids(month.getData()));
		month.setFilters(at(2013, Calendar.APRIL, 30, 0, 0, 1));
		assertTrue(month.getData().isEmpty());

		// A hidden book hides its entries.
		UserPrefDbAdapter.getInstance(mContext).setPref("unselected_book_uuid_list", book.getBookUUID());
		assertTrue(month.getData().isEmpty());
	}

	@Test
	public void cachedDayListSeesLaterWritesAndKeepsLocks() {
		Book book = new Book("Diary", USER_ID);
		BookDbAdapter.getInstance(mContext).insertBook(book);
		Calendar day = at(2014, Calendar.MARCH, 3, 0, 0, 1);
		Content first = saveEntry(book.getBookUUID(), at(2014, Calendar.MARCH, 3, 9, 0, 0), "one");
		first.lockContent("secret");
		// The lock is written to the database through updateContent, not kept only on the object.
		ContentDbAdapter.getInstance(mContext).updateContent(first);

		DailyContentList list = new DailyContentList(mContext, day);
		List<ContentWithMediaList> data = list.getData();
		assertEquals(1, data.size());
		assertTrue(data.get(0).content.isLocked());
		// Unlocking for viewing is in memory only; the next read must still be locked.
		data.get(0).content.openLock();
		assertTrue(list.getData().get(0).content.isLocked());

		saveEntry(book.getBookUUID(), at(2014, Calendar.MARCH, 3, 10, 0, 0), "two");
		// The same list object returns the entry saved after it was first read.
		assertEquals(2, list.getData().size());
	}

	@Test
	public void dateConversionsKeepMillisForDbAndSecondsForServer() {
		TimeZone zone = TimeZone.getDefault();
		// With GMT+8 as the default zone, 2013-05-01 00:00 local is 2013-04-30 16:00 UTC, which is
		// 1367337600 s. The finally restores the zone so other tests keep their default.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		try {
			checkDateConversions();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private void checkDateConversions() {
		Calendar c = at(2013, Calendar.MAY, 1, 0, 0, 0);
		assertEquals(1367337600000L, Util.calendarToMillis(c));
		assertEquals(1367337600L, Util.calendarToSeconds(c));
		// A null Calendar converts to 0, and millis 0 converts back to the epoch.
		assertEquals(0, Util.calendarToMillis(null));
		assertEquals(0, Util.calendarToSeconds(null));
		assertEquals(c, Util.millisToCalendar(1367337600000L));
		assertEquals(0, Util.millisToCalendar(0).getTimeInMillis());

		Calendar today = Util.getTodayCalendar();
		assertTrue(Util.isAllDay(today));
		assertEquals(0, today.get(Calendar.HOUR_OF_DAY));
		Calendar timed = at(2013, Calendar.MAY, 1, 10, 30, 0);
		assertFalse(Util.isAllDay(timed));
		// A whole-day date keeps its day but sets the time to 00:00:01.
		Util.setToWholeDayDate(timed);
		assertEquals(at(2013, Calendar.MAY, 1, 0, 0, 1), timed);
		// The copy is separate: adding a day to it leaves timed on day 1.
		Calendar copy = Util.copyCalendar(timed);
		copy.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(1, timed.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void uuidsAreUniqueWordCharactersThatSyncCanParse() {
		Set<String> seen = new HashSet<String>();
		long before = System.currentTimeMillis() / 1000;
		// Each of the 1000 media ids is 13 base62 characters. The first 4 encode the user id, and
		// the next 6 decode to the creation second, which must fall within 5 s of the loop's
		// start.
		for (int i = 0; i < 1000; i++) {
			String uuid = Util.generateMediaUUID(USER_ID);
			assertTrue(uuid, uuid.matches("[0-9A-Za-z]{13}"));
			assertTrue(seen.add(uuid));
			assertEquals(Util.base62Encoding(USER_ID, 4), uuid.substring(0, 4));
			long secs = Util.base62Decoding(uuid.substring(4, 10));
			assertTrue(secs >= before && secs <= before + 5);
		}
		assertEquals(123456789L, Util.base62Decoding(Util.base62Encoding(123456789L, 6)));
		assertEquals(32, Util.generateSyncKey().length());
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Util.md5(""));
		// Three parameters give a parenthesised list of three placeholders.
		assertEquals("(?,?,?)", Util.paramToSpaceHolder(3));
	}

	@Test
	public void mediaFilesKeepTheirTypeWhereSyncReadsIt() {
		FileAdapter files = FileAdapter.getInstance(mContext);
		File photo = files.getMediaFile("book1", "media1", "jpg");
		File thumb = files.getMediaFile("book1", "media1", "thumb_jpg");
		// A MIME-like type and a leading slash must not create a subfolder: both files land in the
		// photo's folder.
		File mime = files.getMediaFile("book1", "media1", "audio/mpeg");
		File slash = files.getMediaFile("book1", "media2", "/mp3");
		assertNotEquals(photo, thumb);
		assertEquals(photo.getParentFile(), mime.getParentFile());
		assertEquals(photo.getParentFile(), slash.getParentFile());
		// SyncTask.postMediaFile takes the extension after the last "." or "_".
		Pattern suffix = Pattern.compile(".+[\\._](\\w+)$");
		for (Object[] c : new Object[][] { { photo, "jpg" }, { thumb, "jpg" }, { slash, "mp3" } }) {
			Matcher m = suffix.matcher(((File) c[0]).getPath());
			assertTrue(m.matches());
			assertEquals(c[1], m.group(1));
		}
		// A picked gallery photo is never deleted.
		assertFalse(files.delete(Uri.parse("content://media/external/images/media/1")));
	}
}
