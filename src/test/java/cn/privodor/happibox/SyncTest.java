/*
 * Tests synchronisation between the app and the test server in Robolectric. Each helper plays one
 * outside event: network switches the shadowed connection, switchDevice swaps the database and
 * external-files folders with a second set so that one process acts as two phones, closeApp and
 * reinstall drop the process's state, and home and syncFromMenu start the background sync or the
 * menu sync and wait for it to end. Every test calls registerAndLogin before using the helpers,
 * because they read the current user's ID and token from the app's preferences and key-value
 * table.
 */
package cn.privodor.happibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import cn.brivotor.recollection.R;
import cn.privodor.happibox.activity.BookActivity;
import cn.privodor.happibox.activity.LoadActivity;
import cn.privodor.happibox.activity.MainActivity;
import cn.privodor.happibox.activity.StartActivity;
import cn.privodor.happibox.common.Constants;
import cn.privodor.happibox.common.NetworkManager;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.FileAdapter;
import cn.privodor.happibox.data.LabelHelper;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.BookMemberDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.DBHelper;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.db.LabelDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.db.UserPrefDbAdapter;
import cn.privodor.happibox.model.Book;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.ContentWithMediaList;
import cn.privodor.happibox.model.Media;
import cn.privodor.happibox.server.DiaryServer;
import cn.privodor.happibox.task.APIRequest;
import cn.privodor.happibox.widget.ContentListViewHolder;

/** The sync job: two devices of one user, the sync dialog, a bad token, offline, the local backup. */
public class SyncTest extends AppTest {
	/**
	 * A single account is used on both phones in the two-device test, so the second phone logs in
	 * as the same user.
	 */
	private static final String EMAIL = "sam@example.com", PASSWORD = "secret9";

	/**
	 * A negative type means no active network at all, which is set as a null NetworkInfo; any
	 * other value is a connected network of that ConnectivityManager type.
	 */
	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
		// NetworkManager is told to read the network state again so that the app sees the change.
		NetworkManager.getInstance(ctx).refreshNetworkInfo();
	}

	/** What the user's browser does on AccountActivity's netdisk link: the server gives a netdisk token. */
	private void bindNetdisk() throws Exception {
		// Sends the current user's ID and token straight to the server's authorize page. The whole
		// reply is read so the request has finished before the test goes on.
		new URL(Constants.HTTP_HOST + "baidu/authorize.php?display=touch&user_id="
				+ PreferenceAdapter.getInstance(ctx).getCurrentUserID() + "&token="
				+ KVDbAdapter.getInstance(ctx).getUserToken()).openStream().readAllBytes();
	}

	/** Closes the app's databases and forgets its singletons, as when the app process ends. */
	private void closeApp() throws Exception {
		// DBHelper keeps its helpers in a private static SparseArray, which is why the field is
		// read with a null target. Each helper is closed so its files can be renamed or deleted
		// afterwards.
		Field map = DBHelper.class.getDeclaredField("mDBMap");
		map.setAccessible(true);
		SparseArray<?> helpers = (SparseArray<?>) map.get(null);
		for (int i = 0; i < helpers.size(); i++) {
			((DBHelper) helpers.valueAt(i)).close();
		}
		resetSingletons();
	}

	/** A reinstall: databases and preferences gone, the external folder (backup and media files) kept. */
	private void reinstall() throws Exception {
		// The databases are closed before they are deleted.
		closeApp();
		for (String db : ctx.databaseList()) {
			ctx.deleteDatabase(db);
		}
		// commit writes synchronously, so the preferences are already empty when the next login
		// reads them.
		ctx.getSharedPreferences(PreferenceAdapter.PREFERENCE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/** Opens the home screen and waits for the background sync it starts (SyncWorker). */
	private MainActivity home() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both the handler field and its isSyncing method are reached by reflection. setAccessible
		// covers a handler class that is not public.
		Field f = MainActivity.class.getDeclaredField("mHandler");
		f.setAccessible(true);
		Object handler = f.get(main);
		Method syncing = handler.getClass().getMethod("isSyncing");
		syncing.setAccessible(true);
		// Polling until isSyncing turns false means the background sync's database writes are
		// finished before the test checks them.
		waitUntil("background sync", () -> {
			try {
				return !(Boolean) syncing.invoke(handler);
			} catch (Exception e) {
				// The lambda cannot throw checked reflection exceptions, so any failure is
				// rethrown as a test failure.
				throw new AssertionError(e);
			}
		});
		return main;
	}

	/** Menu, sync button; answers the first-time help; waits for the dialog's toast. */
	private String syncFromMenu(MainActivity main) throws Exception {
		// Clearing old toasts first means the wait below can only be satisfied by this sync's
		// result.
		ShadowToast.reset();
		main.findViewById(R.id.menu_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sync_button).performClick();
		// The first time sync is pressed, a help dialog appears and its confirm button starts the
		// sync. The value "0" from the key-value table marks that help as not yet answered.
		if ("0".equals(KVDbAdapter.getInstance(ctx).getHelpAboutSync())) {
			ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		}
		waitUntil("sync result", () -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private Content writeEntry(String bookUUID, String title, String text) {
		// The entry's creator and its updater are both the logged-in user.
		int user = PreferenceAdapter.getInstance(ctx).getCurrentUserID();
		Content c = new Content(Util.generateContentUUID(user), Calendar.getInstance(), bookUUID, title, text, 0, 0, "{}",
				user, Calendar.getInstance(), user, Calendar.getInstance(), 0, 1);
		ContentDbAdapter.getInstance(ctx).insertContent(c);
		// Labels are taken from the title: "[beach]Day one" produces the label beach, which the
		// second phone later finds by name.
		new LabelHelper(ctx).addLabelListIfNotExists(new LabelHelper(ctx).getLabelNameListFromTitle(title));
		return c;
	}

	private Media addPhoto(Content c, byte[] bytes) throws Exception {
		// The file goes to the path FileAdapter assigns for the book and media UUID, so its length
		// on the other phone shows the bytes arrived whole, for example 4 bytes written and a
		// length of 4 after the fetch.
		String uuid = Util.generateMediaUUID(c.getCreatedMember());
		File file = FileAdapter.getInstance(ctx).getMediaFile(c.getBookUUID(), uuid, "jpg");
		Files.write(file.toPath(), bytes);
		Media m = new Media(uuid, c.getContentUUID(), c.getBookUUID(), Uri.fromFile(file).toString(), "", 1, "a photo",
				"{}", c.getCreatedMember());
		MediaDbAdapter.getInstance(ctx).insertMedia(m);
		return m;
	}

	/**
	 * Walks the view tree depth first and collects the UUIDs from every ContentListViewHolder
	 * tagged on a view. It shows what the home screen displays, as opposed to what the database
	 * holds.
	 */
	private static List<String> homeEntries(View v) {
		List<String> uuids = new ArrayList<String>();
		// A holder whose contentList is still null adds nothing.
		if (v.getTag() instanceof ContentListViewHolder && ((ContentListViewHolder) v.getTag()).contentList != null) {
			for (ContentWithMediaList c : ((ContentListViewHolder) v.getTag()).contentList) {
				uuids.add(c.content.getContentUUID());
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				uuids.addAll(homeEntries(((ViewGroup) v).getChildAt(i)));
			}
		}
		return uuids;
	}

	/** Swaps this phone's databases and files with the other phone's (the other one starts empty). */
	private void switchDevice() throws Exception {
		closeApp();
		// The database folder is found as the parent of any database path. It is swapped together
		// with the external files folder.
		for (File dir : new File[] { ctx.getDatabasePath("x").getParentFile(), ctx.getExternalFilesDir(null) }) {
			File other = new File(dir.getPath() + ".other"), tmp = new File(dir.getPath() + ".tmp");
			// Three renames rotate the folders: the current one becomes .tmp, .other (if it
			// exists) becomes current, and .tmp becomes .other. A second call swaps them back.
			dir.renameTo(tmp);
			if (other.exists()) {
				other.renameTo(dir);
			}
			// On the first call there is no .other yet, so mkdirs leaves an empty current folder
			// and the second phone starts blank.
			dir.mkdirs();
			tmp.renameTo(other);
		}
	}

	/** Number of server replies the app has read since the last call (APIRequest logs each one). */
	private int apiCalls() {
		// Counts the log lines under the tag recollection that begin with "json response".
		// Clearing the log afterwards makes the next call count from zero; the count stays 0
		// unless replies are being logged, which the two-device test turns on.
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("recollection")) {
			if (item.msg.startsWith("json response")) {
				n++;
			}
		}
		ShadowLog.clear();
		return n;
	}

	/** A new book on the books screen, as the user adds one. */
	private Book addBook(String name) {
		// Goes through BookActivity's add button and its name dialog, as a user would, and then
		// looks the new book up by name.
		BookActivity books = Robolectric.buildActivity(BookActivity.class).setup().get();
		books.findViewById(R.id.add_book).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		findEditText(dialog.getWindow().getDecorView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work queued by the positive button finish before the
		// database is read.
		shadowOf(Looper.getMainLooper()).idle();
		for (Book b : BookDbAdapter.getInstance(ctx).selectAllBooks()) {
			if (b.getBookName().equals(name)) {
				return b;
			}
		}
		// If no book has that name, the test fails.
		throw new AssertionError("no book " + name);
	}

	/**
	 * Depth-first search that returns the first EditText it finds, or null when the tree has none.
	 */
	private static EditText findEditText(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = findEditText(((ViewGroup) v).getChildAt(i));
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void entryPhotoBookAndLabelReachTheSecondDevice() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		registerAndLogin(EMAIL, PASSWORD);
		// The netdisk is bound before the first sync so that the photo can be uploaded.
		bindNetdisk();
		Book book = addBook("Travel");
		Content beach = writeEntry(book.getBookUUID(), "[beach]Day one", "Sand and sun");
		Media photo = addPhoto(beach, new byte[] { 1, 2, 3, 4 });
		Content rain = writeEntry(book.getBookUUID(), "Day two", "Rain");
		// A locked entry is saved through the syncing update, and the second phone must then read
		// lock flag 1.
		rain.lockContent("home");
		ContentDbAdapter.getInstance(ctx).updateContentAndSync(rain);
		// The background sync started by the home screen uploads the book, the entries, the label
		// and the photo.
		home();

		switchDevice(); // the second phone of the same user, on a mobile network first: no media
		// On a mobile network the sync brings the entries but not the media, as the null media row
		// shows. Switching to Wi-Fi lets the menu sync fetch the 4-byte file.
		network(ConnectivityManager.TYPE_MOBILE);
		registerAndLogin(EMAIL, PASSWORD);
		MainActivity second = home();
		assertEquals("Travel", BookDbAdapter.getInstance(ctx).selectBookByUUID(book.getBookUUID()).getBookName());
		assertEquals("[beach]Day one", ContentDbAdapter.getInstance(ctx).selectContentByUUID(beach.getContentUUID()).getTitle());
		assertNotNull(LabelDbAdapter.getInstance(ctx).selectLabelByName("beach"));
		assertEquals(1, ContentDbAdapter.getInstance(ctx).selectContentByUUID(rain.getContentUUID()).getLockFlag().intValue());
		assertTrue(homeEntries(second.getWindow().getDecorView()).containsAll(List.of(beach.getContentUUID(), rain.getContentUUID())));
		assertNull(MediaDbAdapter.getInstance(ctx).selectMediaByUUID(photo.getMediaUUID()));
		network(ConnectivityManager.TYPE_WIFI);
		assertEquals(ctx.getString(R.string.synced), syncFromMenu(second));
		Media fetched = MediaDbAdapter.getInstance(ctx).selectMediaByUUID(photo.getMediaUUID());
		assertEquals(4, new File(fetched.getMediaUri().getPath()).length());
		// an edit and a delete on the second phone
		rain = ContentDbAdapter.getInstance(ctx).selectContentByUUID(rain.getContentUUID());
		rain.setDescription("Rain, then sun");
		ContentDbAdapter.getInstance(ctx).updateContentAndSync(rain);
		beach = ContentDbAdapter.getInstance(ctx).selectContentByUUID(beach.getContentUUID());
		// A delete is a flag plus a sync. After the first phone syncs, both the entry and its
		// photo are gone from its database.
		beach.setDeleteFlag(1);
		ContentDbAdapter.getInstance(ctx).updateContentAndSync(beach);
		assertEquals(ctx.getString(R.string.synced), syncFromMenu(second));

		switchDevice(); // back on the first phone
		// The first phone's background sync pulls in the second phone's edit and delete.
		MainActivity first = home();
		assertEquals("Rain, then sun", ContentDbAdapter.getInstance(ctx).selectContentByUUID(rain.getContentUUID()).getDescription());
		assertNull(ContentDbAdapter.getInstance(ctx).selectContentByUUID(beach.getContentUUID()));
		assertNull(MediaDbAdapter.getInstance(ctx).selectMediaByUUID(photo.getMediaUUID()));
		// a second sync sends nothing and gets nothing back: one call, the fetch
		Constants.DEBUG = true; // APIRequest logs every reply
		// This call only discards the reply lines logged so far, so the next count starts from
		// zero.
		apiCalls();
		assertEquals(ctx.getString(R.string.synced), syncFromMenu(first));
		// A single reply means the sync only fetched and had nothing to upload.
		assertEquals(1, apiCalls());
	}

	/**
	 * Sends one accelerometer reading to the registered listeners. The home screen starts a sync
	 * in response, and idling the looper lets that response run before the caller checks.
	 */
	private void shake() {
		SensorManager sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 25, 3, 9 }).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void syncDialogShowsProgressAndResultAndRefreshesHome() throws Exception {
		int user = registerAndLogin(EMAIL, PASSWORD);
		// The accelerometer is added before home() so the home screen finds one when it opens and
		// listens for shakes.
		shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		MainActivity main = home();
		Content today = writeEntry(BookDbAdapter.getInstance(ctx).selectDefaultWritableBook(user).getBookUUID(), "Lunch", "Noodles");
		// An entry written after the home screen loaded does not appear until a sync refreshes the
		// list.
		assertFalse(homeEntries(main.getWindow().getDecorView()).contains(today.getContentUUID()));

		main.findViewById(R.id.menu_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sync_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick(); // the help, answered "cancel": no sync
		assertNull(ShadowToast.getLatestToast());
		// Tasks go to a paused executor, so the sync stays in progress while the test looks at its
		// dialog and sends the second shake.
		PausedExecutorService held = new PausedExecutorService(); // the sync's work waits until released
		ShadowPausedAsyncTask.overrideExecutor(held);
		shake(); // a shake starts it as well
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The message may belong to any stage of the sync, so every possible stage is accepted.
		assertTrue(List.of(ctx.getString(R.string.syncing), ctx.getString(R.string.syncing_downloading_data), ctx.getString(R.string.syncing_handling_data),
				ctx.getString(R.string.syncing_uploading_data), ctx.getString(R.string.syncing_local_backuping)).contains(shadowOf(progress).getMessage().toString()));
		shake(); // a second start while it runs only says so
		assertEquals(ctx.getString(R.string.syncing), ShadowToast.getTextOfLatestToast());
		// The default executor is restored before the held work runs, so any task started from
		// then on runs normally instead of being held.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.runAll();

		waitUntil("the result", () -> ctx.getString(R.string.synced).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());
		assertTrue(homeEntries(main.getWindow().getDecorView()).contains(today.getContentUUID()));
		// The sync sent the new entry, so no content is left waiting to be uploaded.
		assertTrue(ContentDbAdapter.getInstance(ctx).selectUpdatedContentList().isEmpty());
	}

	@Test
	public void mediaGoUpOnlyToAnAuthorizedNetdisk() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		int user = registerAndLogin(EMAIL, PASSWORD);
		Content park = writeEntry(BookDbAdapter.getInstance(ctx).selectDefaultWritableBook(user).getBookUUID(), "Park", "Ducks");
		Media photo = addPhoto(park, new byte[] { 9, 9 });
		MainActivity main = home(); // no netdisk bound yet: the entry goes up, the photo waits
		assertTrue(ContentDbAdapter.getInstance(ctx).selectUpdatedContentList().isEmpty());
		// Before any netdisk upload the photo has sync flag 2; a successful upload sets it to 0.
		assertEquals(2, MediaDbAdapter.getInstance(ctx).selectMediaByUUID(photo.getMediaUUID()).getSyncFlag().intValue());

		// With a token the netdisk does not accept, the sync reports the netdisk as unavailable
		// and the photo keeps flag 2.
		UserPrefDbAdapter.getInstance(ctx).setPref(UserPrefDbAdapter.BAIDU_STORAGE_ACCESS_TOKEN, "made-up");
		assertEquals(ctx.getString(R.string.baidu_netdisk_unavaiable), syncFromMenu(main));
		assertEquals(2, MediaDbAdapter.getInstance(ctx).selectMediaByUUID(photo.getMediaUUID()).getSyncFlag().intValue());

		bindNetdisk();
		assertEquals(ctx.getString(R.string.synced), syncFromMenu(main));
		assertEquals(0, MediaDbAdapter.getInstance(ctx).selectMediaByUUID(photo.getMediaUUID()).getSyncFlag().intValue());

		// a photo whose file is on the netdisk already (sent once before the app could note it) is still listed
		Media again = addPhoto(park, new byte[] { 8 });
		// The file is written directly under the folder named by the pcs.root property, at the
		// path for the current netdisk token, the app folder, the book and the media UUID, so the
		// netdisk already holds it before the sync.
		File remote = new File(System.getProperty("pcs.root"), UserPrefDbAdapter.getInstance(ctx).getBaiduStorageAccessToken()
				+ "/apps/记忆碎片/" + park.getBookUUID() + "/" + again.getMediaUUID() + ".jpg");
		remote.getParentFile().mkdirs();
		Files.write(remote.toPath(), new byte[] { 8 });
		assertEquals(ctx.getString(R.string.synced), syncFromMenu(main));
		// Asks the server for the file directly. An octet-stream reply shows the server lists this
		// media and can hand it out.
		APIRequest fetch = new APIRequest(ctx, "fetch_media_file");
		fetch.addParam("user_id", user);
		fetch.addParam("token", KVDbAdapter.getInstance(ctx).getUserToken());
		fetch.addParam("media_uuid", again.getMediaUUID());
		fetch.addParam("book_uuid", park.getBookUUID());
		fetch.addParam("created_member", user);
		assertEquals("application/octet-stream", fetch.getResponse().getFirstHeader("Content-type").getValue());
	}

	@Test
	public void badTokenEndsInLogout() throws Exception {
		registerAndLogin(EMAIL, PASSWORD);
		MainActivity main = home();
		// Because the server rejects an unknown token, the server's message comes back as the
		// toast, StartActivity is started and the stored email is cleared.
		KVDbAdapter.getInstance(ctx).setUserToken("expired");
		assertEquals("user_id or token invalid, please log in again", syncFromMenu(main));
		assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", PreferenceAdapter.getInstance(ctx).getCurrentUserEmail());

		// the background sync of the home screen logs out the same way
		PreferenceAdapter.getInstance(ctx).saveCurrentUserEmail(EMAIL);
		main = home();
		assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", PreferenceAdapter.getInstance(ctx).getCurrentUserEmail());
	}

	@Test
	public void offlineSyncSaysSoAndDoesNothing() throws Exception {
		int user = registerAndLogin(EMAIL, PASSWORD);
		writeEntry(BookDbAdapter.getInstance(ctx).selectDefaultWritableBook(user).getBookUUID(), "Offline", "Written on a plane");
		// With no active network, the menu sync stops before doing any work.
		network(-1);
		MainActivity main = home();
		assertEquals(ctx.getString(R.string.please_connect_network), syncFromMenu(main));
		// The entry is still waiting to be uploaded, and no backup file was written.
		assertEquals(1, ContentDbAdapter.getInstance(ctx).selectUpdatedContentList().size());
		assertFalse(FileAdapter.getInstance(ctx).isExistBackupFile());
	}

	@Test
	public void backupMadeDuringSyncComesBackOnAFreshInstall() throws Exception {
		int user = registerAndLogin(EMAIL, PASSWORD);
		benWithBook();
		// The book bbenbook is shared with this user, so a membership row exists whose updated
		// time must survive the restore.
		DiaryServer.shareBook("bbenbook", EMAIL, 1);
		Book book = addBook("Recipes");
		Content soup = writeEntry(book.getBookUUID(), "[food]Soup", "Carrots");
		Media photo = addPhoto(soup, new byte[] { 5, 6, 7 });
		writeEntry(book.getBookUUID(), "Bread", "Flour");
		UserPrefDbAdapter.getInstance(ctx).setDefaultShowPage("calendar");
		home();
		// The membership's time is recorded here so it can be compared after the restore.
		long shared = BookMemberDbAdapter.getInstance(ctx).selectBookMembersByBookUUIDAndMemberID("bbenbook", user).getUpdatedTime().getTimeInMillis();
		assertTrue(FileAdapter.getInstance(ctx).isExistBackupFile());
		// A backup was just made during the sync, so the automatic backup is not due yet.
		assertFalse(FileAdapter.getInstance(ctx).shouldAutoBackup()); // the next one is due a day later

		reinstall();
		registerAndLogin(EMAIL, PASSWORD);
		network(-1); // so that what is seen comes from the backup, not from the server
		// LoadActivity restores from the backup file in the kept external folder.
		LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		waitUntil("the restore", load::isFinishing);
		assertEquals("Recipes", BookDbAdapter.getInstance(ctx).selectBookByUUID(book.getBookUUID()).getBookName());
		assertEquals("[food]Soup", ContentDbAdapter.getInstance(ctx).selectContentByUUID(soup.getContentUUID()).getTitle());
		assertEquals(3, new File(MediaDbAdapter.getInstance(ctx).selectMediaByUUID(photo.getMediaUUID()).getMediaUri().getPath()).length());
		assertNotNull(LabelDbAdapter.getInstance(ctx).selectLabelByName("food"));
		assertEquals("calendar", UserPrefDbAdapter.getInstance(ctx).getDefaultShowPage());
		assertEquals(shared, BookMemberDbAdapter.getInstance(ctx).selectBookMembersByBookUUIDAndMemberID("bbenbook", user).getUpdatedTime().getTimeInMillis());

		// only the first load restores: an entry deleted afterwards stays deleted
		ContentDbAdapter.getInstance(ctx).deleteContent(soup);
		LoadActivity again = Robolectric.buildActivity(LoadActivity.class).setup().get();
		waitUntil("the second load", again::isFinishing);
		assertNull(ContentDbAdapter.getInstance(ctx).selectContentByUUID(soup.getContentUUID()));
	}
}
