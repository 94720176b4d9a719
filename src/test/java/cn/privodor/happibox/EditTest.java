/*
 * Drives the diary editor through Robolectric, from login to saved rows, and checks what each
 * editing action leaves in the local tables and on screen. Each test logs in, mostly through
 * home(), opens EditContentActivity from an intent that the home screen or the test builds, and
 * then plays every other screen or app itself. It takes the next started-for-result intent, builds
 * that activity or writes the file it would have written, and feeds the result back with answer().
 * save() closes the loop by pressing save and handing the result to the caller, so the home list
 * reflects the entry. Dialogs are read through ShadowDialog.getLatestDialog(), so each check must
 * come right after the click that opened the dialog.
 */
package cn.privodor.happibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.style.ImageSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.brivotor.recollection.R;
import cn.privodor.happibox.activity.EditContentActivity;
import cn.privodor.happibox.activity.EditPhotoActivity;
import cn.privodor.happibox.activity.MainActivity;
import cn.privodor.happibox.activity.RecordVoiceActivity;
import cn.privodor.happibox.activity.SelectLabelActivity;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.map.BaiduMapActivity;
import cn.privodor.happibox.model.Book;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.Media;
import cn.privodor.happibox.server.DiaryServer;
import cn.privodor.happibox.widget.ContentListViewHolder;
import cn.privodor.happibox.widget.DatetimePickerDialog;
import cn.privodor.happibox.widget.EditMediaDialog;
import cn.privodor.happibox.widget.InputDialog;
import cn.privodor.happibox.widget.RequireVipDialog;
import cn.privodor.happibox.widget.RotateDialog;
import cn.privodor.happibox.widget.SelectEmojiDialog;
import cn.privodor.happibox.widget.SelectSingleBookDialog;

/** The editing jobs: write and edit an entry, its date, book, emoji, labels and media, dictation, shared text. */
public class EditTest extends AppTest {

	// ---------------------------------------------------------------- helpers

	private MainActivity home() throws Exception {
		// Login comes first, so the home screen is set up with a user already signed in.
		registerAndLogin("amy@example.com", "secret1");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Runs the editor through create, start and resume with the given intent; its extras (mode,
	 * content_uuid, share data) decide what the editor loads and shows.
	 */
	private EditContentActivity open(Intent intent) {
		return Robolectric.buildActivity(EditContentActivity.class, intent).setup().get();
	}

	/** A new text entry from the home screen's input button. */
	private EditContentActivity newEntry(MainActivity main) {
		// The click only queues a started-for-result intent on the home screen's shadow; the
		// editor exists once open() builds it from that exact intent.
		main.findViewById(R.id.input_button).performClick();
		return open(shadowOf(main).getNextStartedActivityForResult().intent);
	}

	/** A new entry from the input button's long press, one of InputDialog's buttons. */
	private EditContentActivity newEntryFrom(MainActivity main, int button) {
		// Pressing one of the dialog's buttons queues an editor intent which, once opened, has
		// itself already queued the photo, voice, video or place request the tests then answer.
		main.findViewById(R.id.input_button).performLongClick();
		InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		return open(shadowOf(main).getNextStartedActivityForResult().intent);
	}

	/**
	 * Sets the text directly, so no key events or input method are involved; text watchers on the
	 * field still see the change.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** Saves the entry and hands its result back to the screen that started it. */
	private static Content save(EditContentActivity ed, Activity caller) {
		// Pressing save must finish the editor, so a save that is refused, as in the limits test,
		// is clicked directly instead of through this helper.
		ed.findViewById(R.id.save_button).performClick();
		assertTrue(ed.isFinishing());
		// The result intent carries the saved entry as the serializable extra named content,
		// returned below.
		Intent data = shadowOf(ed).getResultIntent();
		// With a null caller nothing is delivered, for tests that open the editor without a home
		// screen.
		if (caller != null) {
			// Robolectric matches the result to the caller's request by this intent, so the editor
			// must have been opened from exactly the intent the caller started.
			shadowOf(caller).receiveResult(ed.getIntent(), shadowOf(ed).getResultCode(), data);
		}
		return (Content) data.getSerializableExtra("content");
	}

	/** Answers the activity's latest request as the started screen or app would. */
	private static Intent answer(Activity a, int resultCode, Intent data) {
		// Takes, and so removes, the oldest queued request; a second call answers the next one.
		IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(request.intent, resultCode, data);
		// Returned so a test can check what was asked for, such as the MIME type of a pick.
		return request.intent;
	}

	/**
	 * Hands back to the starting screen whatever code and data a screen built and driven by the
	 * test set before it finished.
	 */
	private static void answer(Activity a, Activity started) {
		shadowOf(a).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
				shadowOf(started).getResultIntent());
	}

	private static AlertDialog alert() {
		// Only meaningful right after the click that showed an AlertDialog, since any dialog shown
		// later becomes the latest.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the latest alert; its handler runs on the main looper. */
	private static void press(int which) {
		// Without the idle, a finish() or database change done by posted work would not yet be
		// visible to the asserts that follow.
		alert().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File jpeg(int w, int h) throws Exception {
		// A blank bitmap saved as JPEG at quality 90, so decoders read back exactly w by h;
		// jpeg(400, 300) gives a 400 by 300 file.
		File f = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** A file of another app (the file manager's, the camera's), named so. */
	private static File file(String name, String content) throws Exception {
		// Each call makes its own temporary directory, so the file keeps the exact name given,
		// extension included, and two calls with the same name never clash.
		return bytes(new File(java.nio.file.Files.createTempDirectory("other").toFile(), name), content);
	}

	private static File bytes(File f, String content) throws Exception {
		// Overwrites the file with the UTF-8 bytes of the text; the voice test uses this to fill
		// the recorder's temporary file.
		FileOutputStream out = new FileOutputStream(f);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return f;
	}

	private static List<String> titles(MainActivity main) {
		List<String> titles = new ArrayList<String>();
		// Reads the adapter's row maps rather than views, trimming each title so the checks ignore
		// surrounding whitespace.
		for (Map<String, Object> row : day(main).listViewHashList) {
			titles.add(String.valueOf(row.get("title_text")).trim());
		}
		return titles;
	}

	private static ContentListViewHolder day(MainActivity main) {
		return main.mDailyPage.getViewHolder(5000);
	}

	/**
	 * The system's media store as far as a camera intent needs it: for an app of an old target SDK,
	 * Android turns the file Uri of EXTRA_OUTPUT into a media store Uri through its scan_file call.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Set only by call(), to the argument the editor passed when scanning; the camera test
		 * treats it as the path the camera should write, and it is static because Robolectric
		 * creates the provider instance itself.
		 */
		static String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Whatever the method name, the argument is kept and one fixed media store Uri is
			// returned under EXTRA_STREAM.
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		/**
		 * Stubs that satisfy ContentProvider: queries and types return null and writes change
		 * nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void newEntriesAreShownOnTheirDayAndEditedFromTheList() throws Exception {
		// Each test here begins from a logged-in home screen whose result handler receives the
		// saved entries.
		MainActivity main = home();
		EditContentActivity ed = newEntry(main);
		// Mode 1 is what the input button sends for a new entry; the edit path below expects 2.
		assertEquals(1, ed.getIntent().getIntExtra("mode", 0));
		type(ed, R.id.title_text, "Lunch");
		type(ed, R.id.description_text, "Noodles with Bob");
		// Passing main delivers the result, which is what puts the entry into the home list that
		// titles() reads.
		Content lunch = save(ed, main);
		ed = newEntry(main);
		type(ed, R.id.title_text, "Walk");
		type(ed, R.id.description_text, "Along the river");
		save(ed, main);
		assertTrue(titles(main).toString(), titles(main).contains("Lunch") && titles(main).contains("Walk"));

		// long press the first entry, "edit"
		ListView list = day(main).listView;
		// The row is found by title because the order of the two entries in the list is not
		// asserted.
		int row = titles(main).indexOf("Lunch");
		// Calls the listener directly with a null view; the position doubles as the id argument.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		// Item 0 of the row's long-press menu is edit.
		shadowOf(alert()).clickOnItem(0);
		ed = open(shadowOf(main).getNextStartedActivityForResult().intent);
		assertEquals(2, ed.getIntent().getIntExtra("mode", 0));
		assertEquals("Lunch", text(ed, R.id.title_text));
		assertEquals("Noodles with Bob", text(ed, R.id.description_text));
		type(ed, R.id.description_text, "Noodles with Bob and Sue");
		save(ed, main);
		// Looked up by the UUID returned at the first save, proving the edit updated that row
		// rather than adding a new one.
		Content stored = ContentDbAdapter.getInstance(ctx).selectContentByUUID(lunch.getContentUUID());
		assertEquals("Noodles with Bob and Sue", stored.getDescription());
		assertEquals(Integer.valueOf(0), stored.getDeleteFlag());
		// Still two rows after the edit, so no duplicate appeared in the list.
		assertEquals(2, titles(main).size());
	}

	@Test
	public void cancelAsksOnlyWhenSomethingWouldBeLost() throws Exception {
		MainActivity main = home();
		ContentDbAdapter contents = ContentDbAdapter.getInstance(ctx);
		// untouched: closes at once and its draft row goes
		EditContentActivity ed = newEntry(main);
		// Opening a new entry has already written a draft row, and it is the only row, so index 0
		// is that draft.
		String draft = ContentDbAdapter.getInstance(ctx).selectAllContents().get(0).getContentUUID();
		// Clears earlier dialogs so that a null latest dialog proves cancel showed none.
		ShadowDialog.reset();
		ed.findViewById(R.id.cancel_button).performClick();
		assertTrue(ed.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(contents.selectContentByUUID(draft));

		// typed: asks; "leave" stays, "back" drops the draft
		ed = newEntry(main);
		type(ed, R.id.description_text, "half a thought");
		// Back takes the same path as cancel: with typed text it shows an alert.
		ed.onBackPressed();
		// The negative button keeps the editor open with its text.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ed.isFinishing());
		ed.findViewById(R.id.cancel_button).performClick();
		// The positive button discards: the editor finishes as cancelled and the draft row is
		// gone, leaving no entries at all.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ed.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ed).getResultCode());
		assertTrue(contents.selectAllContents().isEmpty());

		// an unchanged entry in edit mode closes without asking and is kept
		ed = newEntry(main);
		type(ed, R.id.title_text, "Kept");
		Content kept = save(ed, main);
		// Built by hand like the home screen's edit intent: mode 2 plus the entry's UUID.
		Intent edit = new Intent(ctx, EditContentActivity.class).putExtra("mode", 2).putExtra("content_uuid", kept.getContentUUID());
		ed = open(edit);
		ShadowDialog.reset();
		ed.findViewById(R.id.cancel_button).performClick();
		assertTrue(ed.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("Kept", contents.selectContentByUUID(kept.getContentUUID()).getTitle());
	}

	@Test
	public void dateTimeAndBookArePickedInTheirDialogs() throws Exception {
		MainActivity main = home();
		// The current user's id owns the extra book, so it appears in the editor's book list.
		int me = PreferenceAdapter.getInstance(ctx).getCurrentUserID();
		EditContentActivity ed = newEntry(main); // makes the first book, "My story"
		Book trip = new Book("Trip", me);
		BookDbAdapter.getInstance(ctx).insertBook(trip);

		// The date button's text shows the chosen date and time, and it is what the asserts read.
		ed.findViewById(R.id.set_date_button).performClick();
		DatetimePickerDialog picker = (DatetimePickerDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < 3; i++) picker.findViewById(R.id.one_day_checkbox).performClick(); // a time, noon
		picker.findViewById(R.id.ok_button).performClick();
		assertTrue(((Button) ed.findViewById(R.id.set_date_button)).getText().toString().endsWith("12:00"));
		ed.findViewById(R.id.set_date_button).performClick();
		picker = (DatetimePickerDialog) ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.create_date_picker)).updateDate(2024, Calendar.MARCH, 9);
		TimePicker time = (TimePicker) picker.findViewById(R.id.create_time_picker);
		time.setHour(9);
		time.setMinute(30);
		// OK copies the picker's values onto the button: 9 March 2024 at 9:30 shows as text
		// starting 2024-03-09 and ending 09:30.
		picker.findViewById(R.id.ok_button).performClick();
		String shown = ((Button) ed.findViewById(R.id.set_date_button)).getText().toString();
		assertTrue(shown, shown.startsWith("2024-03-09") && shown.endsWith("09:30"));

		((CheckBox) ed.findViewById(R.id.choose_book_check)).performClick();
		SelectSingleBookDialog books = (SelectSingleBookDialog) ShadowDialog.getLatestDialog();
		ListView bookList = (ListView) books.findViewById(R.id.book_listView);
		// Two books: the one the new entry created plus Trip, so position 1 is Trip.
		assertEquals(2, bookList.getAdapter().getCount());
		// Picking a book closes the dialog and puts the book name beside the checkbox.
		bookList.performItemClick(null, 1, 1);
		assertFalse(books.isShowing());
		assertEquals("Trip", ((android.widget.TextView) ed.findViewById(R.id.choose_book_text)).getText().toString());

		type(ed, R.id.title_text, "Picnic");
		Content picnic = save(ed, main);
		assertEquals(trip.getBookUUID(), picnic.getBookUUID());
		Calendar when = picnic.getContentTime();
		// %tF gives yyyy-MM-dd and %<tT reuses the same Calendar for HH:mm:ss, so the saved time
		// reads 2024-03-09 09:30:00.
		assertEquals("2024-03-09 09:30:00", String.format("%tF %<tT", when));

		// a time written at the start of the title becomes the entry's time
		ed = newEntry(main);
		// A leading time is taken out of the title: "7:05 early train" saves as title "early
		// train" at 07:05:00.
		type(ed, R.id.title_text, "7:05 early train");
		Content train = save(ed, main);
		assertEquals("early train", train.getTitle());
		assertEquals("07:05:00", String.format("%tT", train.getContentTime()));
	}

	@Test
	public void emojiAndLabelsNeedVipThenGoIntoTheText() throws Exception {
		MainActivity main = home();
		EditContentActivity ed = newEntry(main);
		ed.findViewById(R.id.add_emoji).performClick();
		// Without VIP, both the emoji and the label button show the VIP dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof RequireVipDialog);
		ed.findViewById(R.id.add_label).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof RequireVipDialog);
		// Neither button queued the label picker.
		assertNull(shadowOf(ed).getNextStartedActivityForResult());

		// The server replacement marks the account VIP with the value 30; logging in again brings
		// that state into the app before the next editor opens.
		DiaryServer.setVip("amy@example.com", true, 30);
		registerAndLogin("amy@example.com", "secret1"); // logs in again, now as VIP
		ed = newEntry(main);
		EditText text = (EditText) ed.findViewById(R.id.description_text);
		text.setText("Good day");
		// The cursor sits after "Good", at position 4, so the emoji goes between the two words.
		text.setSelection(4);
		ed.findViewById(R.id.add_emoji).performClick();
		SelectEmojiDialog emoji = (SelectEmojiDialog) ShadowDialog.getLatestDialog();
		((GridView) emoji.findViewById(R.id.emoji_gridview)).performItemClick(null, 1, 1);
		// The emoji goes in at the cursor as a four-character bracketed code and the cursor moves
		// past it: 4 plus 4 gives 8.
		assertEquals("Good[笑脸] day", text.getText().toString());
		assertEquals(8, text.getSelectionStart());
		// The code is drawn as one ImageSpan picture.
		assertEquals(1, text.getText().getSpans(0, text.length(), ImageSpan.class).length);

		type(ed, R.id.title_text, "Lunch");
		ed.findViewById(R.id.add_label).performClick();
		IntentForResult pick = shadowOf(ed).getNextStartedActivityForResult();
		// The label picker is started in mode 1.
		assertEquals(1, pick.intent.getIntExtra("mode", 0));
		SelectLabelActivity labels = Robolectric.buildActivity(SelectLabelActivity.class, pick.intent).setup().get();
		// Creates a label through the add dialog, then confirms the selection so that the picker
		// finishes with a result.
		labels.findViewById(R.id.create_label).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.hint_text)).setText("Work");
		add.findViewById(R.id.confirm).performClick();
		labels.findViewById(R.id.confirm_button).performClick();
		// Handing the result back puts the label in brackets in front of the title text.
		answer(ed, labels);
		assertEquals("[Work]Lunch", text(ed, R.id.title_text));
		Content saved = save(ed, main);
		assertEquals("[Work]Lunch", saved.getTitle());
		// Both fields are saved as shown, with the emoji stored as its code rather than the
		// picture.
		assertEquals("Good[笑脸] day", saved.getDescription());
	}

	@Test
	public void galleryPhotoIsCroppedRotatedAndAttached() throws Exception {
		MainActivity main = home();
		EditContentActivity ed = newEntry(main);
		ed.findViewById(R.id.add_file).performClick();
		shadowOf(alert()).clickOnItem(0); // photo
		File gallery = jpeg(400, 300);
		// The gallery answers with a file Uri of a 400 by 300 JPEG.
		Intent request = answer(ed, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
		assertEquals("image/*", request.getType());

		// After the pick, the editor queues the photo editor, which is built here from that
		// request.
		EditPhotoActivity photo = Robolectric.buildActivity(EditPhotoActivity.class,
				shadowOf(ed).getNextStartedActivityForResult().intent).setup().get();
		photo.findViewById(R.id.cut_button).performClick();
		// The cut button queues a crop request whose output extra names where the cut must be
		// written.
		IntentForResult crop = shadowOf(photo).getNextStartedActivityForResult();
		Uri output = crop.intent.getParcelableExtra("output");
		FileOutputStream out = new FileOutputStream(output.getPath()); // the crop tool writes its cut
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Because the crop comes back without data, the photo editor has to read the cut from the
		// output file, which the preview width of 300 confirms.
		shadowOf(photo).receiveResult(crop.intent, Activity.RESULT_OK, null); // no intent comes back
		ImageView preview = (ImageView) photo.findViewById(R.id.edit_image);
		assertEquals(300, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
		// One left rotation swaps width and height, so the 300 by 200 cut is stored 200 wide and
		// 300 high.
		photo.findViewById(R.id.rotate_button).performClick();
		RotateDialog rotate = (RotateDialog) ShadowDialog.getLatestDialog();
		rotate.findViewById(R.id.rotate_left).performClick();
		// The confirm button is reached as a field of RotateDialog rather than found by id.
		rotate.confirm.performClick();
		photo.findViewById(R.id.confirm).performClick();
		answer(ed, photo);

		// Confirming the photo editor stores exactly one media row, of type 1 for a photo.
		List<Media> media = MediaDbAdapter.getInstance(ctx).selectAllMedias();
		assertEquals(1, media.size());
		Media m = media.get(0);
		assertEquals(1, m.getMediaType().intValue());
		assertEquals(200, m.getJSONParams().getInt("width"));
		assertEquals(300, m.getJSONParams().getInt("height"));
		// A thumbnail file exists at the stored thumbnail URL.
		assertTrue(new File(Uri.parse(m.getThumbnailURL()).getPath()).exists());
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// Decoding bounds only reads the stored file's size without loading pixels; a width of 200
		// shows the rotation was applied to the file itself.
		BitmapFactory.decodeFile(Uri.parse(m.getMediaURL()).getPath(), o);
		assertEquals(200, o.outWidth);
		assertTrue("the gallery's own file stays", gallery.exists());
		assertEquals(1, ((ListView) ed.findViewById(R.id.media_listview)).getAdapter().getCount());

		// a second photo, abandoned in the photo editor, is not attached
		ed.findViewById(R.id.add_file).performClick();
		shadowOf(alert()).clickOnItem(0);
		answer(ed, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(100, 100))));
		photo = Robolectric.buildActivity(EditPhotoActivity.class,
				shadowOf(ed).getNextStartedActivityForResult().intent).setup().get();
		// The cancel button, spelled cancle in its id, asks first, and the positive answer
		// abandons the photo.
		photo.findViewById(R.id.cancle).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(photo).getResultCode());
		answer(ed, photo);
		// Still one media row: the abandoned photo left nothing behind.
		assertEquals(1, MediaDbAdapter.getInstance(ctx).selectAllMedias().size());
		Content saved = save(ed, main);
		// The media row created before saving belongs to the entry that save returned.
		assertEquals(saved.getContentUUID(), m.getContentUUID());
	}

	@Test
	public void cameraPhotoIsAttached() throws Exception {
		MainActivity main = home();
		// Registers MediaScanner under the media store authority so the editor's scan call reaches
		// it and records the path.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		EditContentActivity ed = newEntryFrom(main, R.id.input_take_photo_button);
		// The editor opened from the take-photo button has already queued the camera intent.
		IntentForResult camera = shadowOf(ed).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The path MediaScanner recorded is where the test writes a 640 by 480 shot, as a camera
		// would.
		Uri shot = Uri.fromFile(new File(MediaScanner.scanned));
		FileOutputStream out = new FileOutputStream(shot.getPath()); // the camera writes the shot
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// No data intent comes back, as with a camera that writes to EXTRA_OUTPUT, so the editor
		// has to read the file it asked for.
		shadowOf(ed).receiveResult(camera.intent, Activity.RESULT_OK, null);
		EditPhotoActivity photo = Robolectric.buildActivity(EditPhotoActivity.class,
				shadowOf(ed).getNextStartedActivityForResult().intent).setup().get();
		photo.onBackPressed(); // back keeps the photo
		answer(ed, photo);
		List<Media> media = MediaDbAdapter.getInstance(ctx).selectAllMedias();
		assertEquals(1, media.size());
		assertEquals(640, media.get(0).getJSONParams().getInt("width"));
		// The width of 640 comes from the shot itself, and the temporary file is gone once the
		// photo is taken into the app.
		assertFalse("the camera's temp file is removed", new File(shot.getPath()).exists());
		save(ed, main);
	}

	@Test
	public void voiceIsRecordedPlayedBackAndAttached() throws Exception {
		MainActivity main = home();
		EditContentActivity ed = newEntryFrom(main, R.id.input_record_voice_button);
		RecordVoiceActivity voice = Robolectric.buildActivity(RecordVoiceActivity.class,
				shadowOf(ed).getNextStartedActivityForResult().intent).setup().get();
		voice.findViewById(R.id.record_button).performClick();
		// Each step is checked by the latest toast's text, compared against the app's own string
		// resources.
		assertEquals(ctx.getString(R.string.recording), ShadowToast.getTextOfLatestToast());
		// The recorder writes into a tmp folder under the app's external files, and the first file
		// listed there is treated as the recording.
		File[] temp = new File(ctx.getExternalFilesDir(null), "tmp").listFiles();
		File clip = bytes(temp[0], "3gp audio"); // what the microphone wrote
		voice.findViewById(R.id.play_button).performClick(); // refused while recording
		assertEquals(ctx.getString(R.string.recording), ShadowToast.getTextOfLatestToast());
		voice.findViewById(R.id.stop_button).performClick();
		assertEquals(ctx.getString(R.string.recording_over), ShadowToast.getTextOfLatestToast());
		// ShadowMediaPlayer only prepares sources it knows, so this registers the clip with a 3000
		// ms duration to let play succeed.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		voice.findViewById(R.id.play_button).performClick();
		assertEquals(ctx.getString(R.string.playing), ShadowToast.getTextOfLatestToast());
		voice.findViewById(R.id.stop_button).performClick();
		assertEquals(ctx.getString(R.string.playing_over), ShadowToast.getTextOfLatestToast());
		// Recording again during playback leaves one timer, which stop ends.
		voice.findViewById(R.id.play_button).performClick();
		voice.findViewById(R.id.record_button).performClick();
		voice.findViewById(R.id.stop_button).performClick();
		// After stop, the counter text must stay the same over a further 1500 ms of idle time,
		// which holds only if no timer is still ticking.
		idle(1500);
		android.widget.TextView counter = (android.widget.TextView) voice.findViewById(R.id.time_counter);
		String stopped = counter.getText().toString();
		idle(1500);
		assertEquals(stopped, counter.getText().toString());
		voice.findViewById(R.id.cancel_button).performClick(); // a clip exists: asks first
		// The negative answer keeps the recorder open.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(voice.isFinishing());
		voice.findViewById(R.id.ok_button).performClick();
		answer(ed, voice);

		List<Media> media = MediaDbAdapter.getInstance(ctx).selectAllMedias();
		assertEquals(1, media.size());
		// Type 3 is voice; the stored name ends in _3gp after the clip's format, and the file
		// holds exactly the bytes the test wrote.
		assertEquals(3, media.get(0).getMediaType().intValue());
		assertTrue(media.get(0).getMediaURL().endsWith("_3gp"));
		assertEquals("3gp audio", new String(java.nio.file.Files.readAllBytes(new File(media.get(0).getMediaUri().getPath()).toPath()), "UTF-8"));
		save(ed, main);
	}

	@Test
	public void voiceFileIsImportedAndVideoTaken() throws Exception {
		MainActivity main = home();
		EditContentActivity ed = newEntry(main);
		ed.findViewById(R.id.add_file).performClick();
		shadowOf(alert()).clickOnItem(1); // voice
		File song = file("song.mp3", "mp3 audio");
		// The imported file is copied into the app, since the original is checked to be still in
		// place at the end.
		Intent request = answer(ed, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
		assertEquals("audio/*", request.getType());
		save(ed, main);

		ed = newEntryFrom(main, R.id.input_take_video_button);
		// A help dialog comes before the first video; confirming it lets the editor start the
		// video camera.
		Dialog help = ShadowDialog.getLatestDialog(); // shown before the first video
		help.findViewById(R.id.confirm).performClick();
		IntentForResult camera = shadowOf(ed).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
		File video = file("clip.mp4", "mp4 video");
		// Unlike the photo camera, the video result carries the clip's Uri as its data.
		shadowOf(ed).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
		save(ed, main);

		List<Media> media = MediaDbAdapter.getInstance(ctx).selectAllMedias();
		assertEquals(2, media.size());
		for (Media m : media) {
			int type = m.getMediaType();
			// Type 3 rows must end in _mp3, and any other row must be type 2 ending in _mp4, so
			// stored names carry the source extension after an underscore.
			assertTrue(m.getMediaURL(), type == 3 ? m.getMediaURL().endsWith("_mp3") : type == 2 && m.getMediaURL().endsWith("_mp4"));
			// Each stored copy holds bytes.
			assertTrue(new File(m.getMediaUri().getPath()).length() > 0);
		}
		assertTrue("the imported file stays where it was", song.exists());
	}

	@Test
	public void placeIsPickedOnTheMap() throws Exception {
		MainActivity main = home();
		// Location permission and a last known GPS fix let the map's locate button find a place
		// with no real provider behind it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		EditContentActivity ed = newEntryFrom(main, R.id.input_get_location_button);
		BaiduMapActivity map = Robolectric.buildActivity(BaiduMapActivity.class,
				shadowOf(ed).getNextStartedActivityForResult().intent).setup().get();
		map.findViewById(R.id.bBaiduMapSearch).performClick(); // no city typed
		assertEquals(ctx.getString(R.string.please_input_city), ShadowToast.getTextOfLatestToast());
		// Locate uses the last known fix; idling runs whatever it posted before Next is pressed.
		map.findViewById(R.id.bBaiduMapLocate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		map.findViewById(R.id.bBaiduMapNext).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		answer(ed, map);

		List<Media> media = MediaDbAdapter.getInstance(ctx).selectAllMedias();
		assertEquals(1, media.size());
		Media place = media.get(0);
		assertEquals(4, place.getMediaType().intValue());
		// The place is stored as integer microdegrees: 31.23 times 1,000,000 gives 31230000, and
		// 121.47 gives 121470000.
		assertEquals(31230000, place.getJSONParams().getJSONArray("geopoint").getInt(0));
		assertEquals(121470000, place.getJSONParams().getJSONArray("geopoint").getInt(1));
		// A thumbnail file is written for the place.
		assertTrue(new File(Uri.parse(place.getThumbnailURL()).getPath()).exists());
		save(ed, main);
	}

	@Test
	public void mediaDescriptionIsEditedAndMediaDeleted() throws Exception {
		MainActivity main = home();
		EditContentActivity ed = newEntry(main);
		// Two voice imports give two media rows to work on, each file holding its own name as
		// content.
		for (String name : new String[] { "a.mp3", "b.mp3" }) {
			ed.findViewById(R.id.add_file).performClick();
			shadowOf(alert()).clickOnItem(1);
			answer(ed, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(name, name))));
		}
		ListView list = (ListView) ed.findViewById(R.id.media_listview);
		assertEquals(2, list.getAdapter().getCount());
		// Tapping a media row opens its description dialog.
		list.performItemClick(null, 1, 1);
		EditMediaDialog describe = (EditMediaDialog) ShadowDialog.getLatestDialog();
		((EditText) describe.findViewById(R.id.description_text)).setText("Bird song");
		describe.findViewById(R.id.ok_button).performClick();
		// The new description appears in the list's row map for that item.
		assertEquals("Bird song", ((Map<?, ?>) list.getAdapter().getItem(1)).get("description_text"));

		// long press the first, "delete", confirm: a new entry's media and file go at once
		Media first = MediaDbAdapter.getInstance(ctx).selectMediaListByContentUUID(save(ed, main).getContentUUID()).get(0);
		// Saving and reopening by UUID puts the editor in edit mode, where deleting media behaves
		// differently.
		ed = open(new Intent(ctx, EditContentActivity.class).putExtra("mode", 2).putExtra("content_uuid", first.getContentUUID()));
		list = (ListView) ed.findViewById(R.id.media_listview);
		// Long press, item 0 (delete), then confirm.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(alert()).clickOnItem(0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(ctx.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
		// in edit mode the row stays, marked deleted for the next sync
		Media gone = null;
		// The row is searched among all rows, deleted ones included, because it is only flagged.
		for (Media m : MediaDbAdapter.getInstance(ctx).selectAllMedias()) {
			if (m.getMediaUUID().equals(first.getMediaUUID())) gone = m;
		}
		assertEquals(1, gone.getDeleteFlag().intValue());
		assertEquals(1, gone.getSyncFlag().intValue());
		// The list drops the item at once even though the row remains.
		assertEquals(1, list.getAdapter().getCount());

		// a photo whose thumbnail could not be made still has its row, so rows and media match
		MediaDbAdapter.getInstance(ctx).insertMedia(new Media(Util.generateMediaUUID(1), first.getContentUUID(),
				first.getBookUUID(), Uri.fromFile(file("c.jpg", "c")).toString(), "", 1, "", "{}", 1));
		// Reopening loads the remaining media plus the inserted photo whose thumbnail field is
		// empty, and both rows must be listed.
		ed = open(new Intent(ctx, EditContentActivity.class).putExtra("mode", 2).putExtra("content_uuid", first.getContentUUID()));
		assertEquals(2, ((ListView) ed.findViewById(R.id.media_listview)).getAdapter().getCount());
	}

	@Test
	public void limitsShowTheVipPrompt() throws Exception {
		registerAndLogin("amy@example.com", "secret1"); // no home screen: its sync would bring the server's limits
		// Mode 1 opens a blank new entry directly.
		Intent newEntry = new Intent(ctx, EditContentActivity.class).putExtra("mode", 1);
		EditContentActivity ed = open(newEntry);
		// A string of 1001 x characters, made by replacing each of 1001 zero chars with x; this is
		// long enough that the free text limit refuses the save.
		type(ed, R.id.description_text, new String(new char[1001]).replace('\0', 'x'));
		ed.findViewById(R.id.save_button).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof RequireVipDialog);
		// The refused save leaves the editor open, which is why save() is not used here.
		assertFalse(ed.isFinishing());
		type(ed, R.id.description_text, "short");
		ed.findViewById(R.id.add_file).performClick();
		shadowOf(alert()).clickOnItem(1);
		answer(ed, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("a.mp3", "mp3"))));
		// A null caller, since there is no home screen.
		save(ed, null);

		// the limits the server gives a free account, here one entry and one media item
		KVDbAdapter.getInstance(ctx).setValue("total_media_limit", "1");
		// With one media row already stored and a limit of one, adding more shows the VIP dialog
		// before any picker starts.
		ed = open(newEntry);
		ed.findViewById(R.id.add_file).performClick();
		shadowOf(alert()).clickOnItem(1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof RequireVipDialog);
		assertNull(shadowOf(ed).getNextStartedActivityForResult());
		// The content limit is set only after the first entry exists.
		KVDbAdapter.getInstance(ctx).setValue("total_content_limit", "1");
		// Cancelling the untouched draft removes it, so only the saved entry counts toward the
		// limit.
		ed.findViewById(R.id.cancel_button).performClick();
		ed = open(newEntry);
		// Opening a new entry now shows the VIP dialog and finishes the editor at once, and the
		// row count stays at one, so no draft was written.
		assertTrue(ShadowDialog.getLatestDialog() instanceof RequireVipDialog);
		assertTrue(ed.isFinishing());
		assertEquals(1, ContentDbAdapter.getInstance(ctx).selectAllContents().size());
	}

	@Test
	public void dictationThatCannotReachItsServiceLeavesTheTextAlone() throws Exception {
		MainActivity main = home();
		EditContentActivity ed = newEntry(main);
		type(ed, R.id.title_text, "Lunch");
		type(ed, R.id.description_text, "Noodles");
		// Both dictation buttons are pressed; in the test environment their service cannot be
		// reached.
		ed.findViewById(R.id.voice_input_title).performClick();
		ed.findViewById(R.id.voice_input_description).performClick();
		// Idling lets any failure callbacks run before the text is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Lunch", text(ed, R.id.title_text));
		assertEquals("Noodles", text(ed, R.id.description_text));
		assertEquals("Noodles", save(ed, main).getDescription());
	}

	@Test
	public void textSharedFromAnotherAppStartsANewEntry() throws Exception {
		home();
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, "A good read").putExtra(Intent.EXTRA_TEXT, "See http://example.com/a");
		// Resolves the manifest's filters for a text/plain send the way the system would; the
		// editor must be the first match.
		List<android.content.pm.ResolveInfo> apps = ctx.getPackageManager().queryIntentActivities(share, 0);
		assertEquals(EditContentActivity.class.getName(), apps.get(0).activityInfo.name);
		// setClassName makes the share intent explicit, so it can build the editor directly.
		share.setClassName(ctx, apps.get(0).activityInfo.name);
		EditContentActivity ed = open(share);
		// The subject becomes the title, and the text keeps its link, which gets exactly one
		// URLSpan.
		assertEquals("A good read", text(ed, R.id.title_text));
		EditText text = (EditText) ed.findViewById(R.id.description_text);
		assertEquals("See http://example.com/a", text.getText().toString());
		assertEquals(1, text.getText().getSpans(0, text.length(), android.text.style.URLSpan.class).length);
		Content saved = save(ed, null);
		assertEquals("A good read", saved.getTitle());
		assertEquals("See http://example.com/a", ContentDbAdapter.getInstance(ctx).selectContentByUUID(saved.getContentUUID()).getDescription());
	}
}
