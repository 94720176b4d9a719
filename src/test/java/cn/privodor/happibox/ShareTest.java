package cn.privodor.happibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.fenrilin.BShare;
import com.fenrilin.activity.ShareEditorActivity;
import com.fenrilin.component.BrowserDialog;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.utils.BSUtils;

import cn.brivotor.recollection.R;
import cn.privodor.happibox.activity.MainActivity;
import cn.privodor.happibox.activity.ShowContentActivity;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.DailyContentList;
import cn.privodor.happibox.data.FileAdapter;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.model.Book;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.Media;
import cn.privodor.happibox.widget.ContentListViewHolder;

/** Sharing an entry: by mail, and through the share library's editor to the social networks. */
public class ShareTest extends AppTest {
	private int user;
	private Content walk, rain;

	/** Logs in and writes today's entries: one with a photo, one with text only. */
	private void twoEntries() throws Exception {
		user = registerAndLogin("amy@example.com", "secret1");
		Book book = new Book("Diary", user);
		book.setSyncFlag(1);
		BookDbAdapter.getInstance(ctx).insertBook(book);
		walk = entry(book, "Walk", "By the river");
		String uuid = Util.generateMediaUUID(user);
		File file = FileAdapter.getInstance(ctx).getMediaFile(book.getBookUUID(), uuid, "jpg");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		MediaDbAdapter.getInstance(ctx).insertMedia(new Media(uuid, walk.getContentUUID(), book.getBookUUID(),
				Uri.fromFile(file).toString(), "", 1, "a photo", "{}", user));
		rain = entry(book, "Rain", "All day");
	}

	private Content entry(Book book, String title, String text) {
		Content c = new Content(Util.generateContentUUID(user), Calendar.getInstance(), book.getBookUUID(), title, text, 0, 0,
				"{}", user, Calendar.getInstance(), user, Calendar.getInstance(), 0, 1);
		ContentDbAdapter.getInstance(ctx).insertContent(c);
		return c;
	}

	/** The entry's page, as the home screen opens it. */
	private ShowContentActivity show(Content c) {
		ShowContentActivity.setExtraIContentList(new DailyContentList(ctx, Calendar.getInstance()));
		Intent intent = new Intent(ctx, ShowContentActivity.class).putExtra("content_uuid", c.getContentUUID());
		return Robolectric.buildActivity(ShowContentActivity.class, intent).setup().get();
	}

	/** The next activity that the app started, from any of its screens. */
	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private Intent waitForStart(String what) throws InterruptedException {
		waitUntil(what, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return nextStarted();
	}

	/** The weibo button of the entry's page, then the share editor it starts. */
	private ShareEditorActivity editor(ShowContentActivity show) throws Exception {
		show.findViewById(R.id.weibo_share_button).performClick();
		Intent intent = waitForStart("the share editor");
		assertEquals("bshare.share.editor", intent.getAction());
		return Robolectric.buildActivity(ShareEditorActivity.class, intent).setup().get();
	}

	/** Picks exactly the given platform in the editor's grid and presses share. */
	private Dialog shareTo(ShareEditorActivity editor, PlatformType pt) throws Exception {
		GridView grid = (GridView) editor.findViewById(R.id.bs_share_platform_grid);
		for (int i = 0; i < grid.getCount(); i++) {
			boolean picked = grid.getChildAt(i).findViewById(R.id.bs_platform_selected).isShown();
			if (picked != (grid.getItemAtPosition(i) == pt)) {
				grid.performItemClick(grid.getChildAt(i), i, i);
			}
		}
		ShadowDialog.reset();
		ShadowToast.reset();
		editor.findViewById(R.id.bs_button_share).performClick();
		idle(200);
		return ShadowDialog.getLatestDialog();
	}

	private static WebView browser(Dialog d) throws Exception {
		Field f = BrowserDialog.class.getDeclaredField("browser");
		f.setAccessible(true);
		return (WebView) f.get(d);
	}


	@Test
	public void mailSendsTheEntryWithTheLinkToItsPage() throws Exception {
		twoEntries();
		ShowContentActivity show = show(walk);
		show.findViewById(R.id.share_button).performClick();
		Intent chooser = waitForStart("the chooser");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(ctx.getString(R.string.choose_share_tool), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(ctx.getString(R.string.shared_from_privodor), send.getStringExtra(Intent.EXTRA_SUBJECT));
		String[] text = send.getStringExtra(Intent.EXTRA_TEXT).split("\n");
		assertEquals("《" + walk.getTitleWithTime() + "》", text[0]);
		assertEquals("By the river", text[1]);
		// The entry was synced first, so the server knows it and its page shows it.
		assertEquals(0, ContentDbAdapter.getInstance(ctx).selectUpdatedContentList().size());
		String page = new String(new URL(text[2]).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("By the river"));

		// The entry list's share of the text-only entry: online it gets its link too.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1000);
		ViewPager pager = (ViewPager) main.mDailyPage.findViewById(R.id.content_list_pagerview);
		ContentListViewHolder list = main.mDailyPage.getViewHolder(pager.getCurrentItem());
		ListView lv = list.listView;
		int row = list.contentList.get(0).content.getContentUUID().equals(rain.getContentUUID()) ? 0 : 1;
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(row), row, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
		send = waitForStart("the chooser").getParcelableExtra(Intent.EXTRA_INTENT);
		text = send.getStringExtra(Intent.EXTRA_TEXT).split("\n");
		assertEquals("All day", text[1]);
		page = new String(new URL(text[2]).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("All day"));
	}

	@Test
	public void offlineTheShareSaysSo() throws Exception {
		twoEntries();
		ShowContentActivity show = show(walk);
		offline();
		show.findViewById(R.id.share_button).performClick();
		idle(300);
		assertEquals(ctx.getString(R.string.please_connect_network), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		// The text-only entry reaches the editor; the sign-in page needs the network.
		ShareEditorActivity editor = editor(show(rain));
		Dialog auth = shareTo(editor, PlatformType.SINAMINIBLOG);
		waitUntil("the toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals(ctx.getString(R.string.bshare_error_msg_offline), ShadowToast.getTextOfLatestToast());
		assertFalse(auth.isShowing());
	}

	@Test
	public void socialShareGoesThroughTheEditorAndTheSignInRefuses() throws Exception {
		twoEntries();
		ShowContentActivity show = show(walk);
		ShareEditorActivity editor = editor(show);
		BSShareItem item = editor.getIntent().getParcelableExtra("extras_share_item");
		assertEquals(ctx.getString(R.string.shared_from_privodor), item.getTitle());
		assertTrue(item.getUrl(), item.getUrl().startsWith("http://localhost:"));
		assertEquals("《" + walk.getTitleWithTime() + "》\nBy the river\n" + item.getUrl(), item.getContent());
		GridView grid = (GridView) editor.findViewById(R.id.bs_share_platform_grid);
		assertEquals(5, grid.getCount());

		// Nothing picked: share does nothing.
		assertNull(shareTo(editor, null));
		assertFalse(editor.isFinishing());

		// Sina: its sign-in page, then the redirect with a code, which the stand-in refuses.
		Dialog auth = shareTo(editor, PlatformType.SINAMINIBLOG);
		WebView web = browser(auth);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://api.weibo.com/oauth2/authorize?"));
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.bshare.cn/?code=c0de", null);
		waitUntil("the refusal", () -> ShadowToast.getLatestToast() != null);
		assertEquals(ctx.getString(R.string.bshare_toast_authorization_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(auth.isShowing());
		assertFalse(BShare.instance(ctx).isBindAccount(ctx, PlatformType.SINAMINIBLOG));

		// Tencent refuses its request token at once.
		shareTo(editor, PlatformType.QQMB);
		waitUntil("the refusal", () -> ShadowToast.getLatestToast() != null);
		assertEquals(ctx.getString(R.string.bshare_toast_authorization_failed), ShadowToast.getTextOfLatestToast());

		// Renren's sign-in hands back a token; posting with it is refused.
		auth = shareTo(editor, PlatformType.RENREN);
		web = browser(auth);
		shadowOf(web).getWebViewClient().onPageStarted(web,
				"http://graph.renren.com/oauth/login_success.html#access_token=t0k&expires_in=3600", null);
		waitUntil("the post", () -> ShadowToast.getLatestToast() != null);
		assertEquals(ctx.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		// The token stays out of the log.
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			assertFalse(log.msg, String.valueOf(log.msg).contains("t0k"));
		}
	}

	@Test
	public void weiboRequestsRunOnTheirOwnThread() throws Exception {
		Thread[] ran = new Thread[2];
		new com.fenrilin.api.sina.connect.AsyncWeiboRunner(com.fenrilin.api.sina.connect.Weibo.getInstance())
				.request(ctx, "statuses/update.json", null, "POST", new com.fenrilin.api.sina.connect.AsyncWeiboRunner.RequestListener() {
					public void onComplete(String response) {}
					public void onIOException(IOException e) {}
					public void onError(com.fenrilin.api.sina.connect.WeiboException e) { ran[0] = Thread.currentThread(); }
				});
		new com.fenrilin.api.sina.oauth2.AsyncWeiboRunner(com.fenrilin.api.sina.oauth2.Weibo.getInstance())
				.request(ctx, "statuses/update.json", null, "POST", new com.fenrilin.api.sina.oauth2.AsyncWeiboRunner.RequestListener() {
					public void onComplete(String response) {}
					public void onIOException(IOException e) {}
					public void onError(com.fenrilin.api.sina.oauth2.WeiboException e) { ran[1] = Thread.currentThread(); }
				});
		waitUntil("both answers", () -> ran[0] != null && ran[1] != null);
		assertTrue(ran[0] != Thread.currentThread() && ran[1] != Thread.currentThread());
	}

	@Test
	public void postBodyHasOnePartEachAndEndsWithTheClosingBoundary() throws Exception {
		Map<String, String> params = Collections.singletonMap("status", "Rain");
		String bytes = new String(BSUtils.generatePostBody(params, "b0und", "pic", new byte[] { 1, 2 }), StandardCharsets.ISO_8859_1);
		assertEquals("--b0und\r\nContent-Disposition: form-data; name=\"status\"\r\n\r\nRain\r\n--b0und\r\n"
				+ "Content-Disposition: form-data; name=\"pic\"; filename=\"image.jpg\"\r\nContent-Type: image/png\r\n\r\n"
				+ "\u0001\u0002\r\n--b0und--\r\n", bytes);
		String bitmap = new String(BSUtils.generatePostBody(params, "b0und", "pic", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)),
				StandardCharsets.ISO_8859_1);
		assertEquals(2, bitmap.split("--b0und\r\n", -1).length - 1);
		assertTrue(bitmap.endsWith("\r\n--b0und--\r\n"));
	}

	@Test
	public void eachShareShowsItsResultOnce() throws Exception {
		twoEntries();
		ShowContentActivity show = show(rain);
		editor(show).finish();
		ShareEditorActivity editor = editor(show);
		assertTrue(((BSShareItem) editor.getIntent().getParcelableExtra("extras_share_item")).getUrl().startsWith("http://localhost:"));
		shareTo(editor, PlatformType.QQMB);
		idle(500);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void theListsHandMailAndSmsToAndroid() throws Exception {
		twoEntries();
		ShowContentActivity show = show(rain);
		ShareEditorActivity editor = editor(show);
		BSShareItem item = editor.getIntent().getParcelableExtra("extras_share_item");
		editor.finish();
		BShare bshare = BShare.instance(show);
		// The statistics of bshare.cn, an outside service, stay out of the test.
		Config.configObject().setNeedStatistics(false);
		try {
			bshare.showShareList(show, item);
			idle(100);
			Dialog list = ShadowDialog.getLatestDialog();
			assertEquals(5, ((ListView) list.findViewById(R.id.bs_share_button_list_view)).getCount());
			assertFalse(list.findViewById(R.id.bs_share_button_more).isShown());
			list.dismiss();

			bshare.showMoreList(show, item);
			idle(100);
			Dialog more = ShadowDialog.getLatestDialog();
			ListView names = (ListView) more.findViewById(R.id.bs_more_list);
			assertEquals(PlatformType.EMAIL, Config.configObject().getMoreList().get(0));
			names.performItemClick(names.getChildAt(0), 0, 0);
			idle(100);
			Intent chooser = nextStarted();
			assertEquals(ctx.getString(R.string.bshare_select_email_app), chooser.getStringExtra(Intent.EXTRA_TITLE));
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertEquals(item.getTitle(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
			// The text goes as it is, the link through bShare's tracking address.
			String sent = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
			assertTrue(sent, sent.startsWith(item.getContent().replace(item.getUrl(), "").replace('\n', ' ')));
			assertTrue(sent, sent.contains(URLEncoder.encode(item.getUrl(), "UTF-8")));
			assertFalse(more.isShowing());

			bshare.showMoreList(show, item);
			idle(100);
			names = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bs_more_list);
			names.performItemClick(names.getChildAt(1), 1, 1);
			idle(100);
			Intent sms = nextStarted();
			assertEquals("vnd.android-dir/mms-sms", sms.getType());
			String body = sms.getStringExtra("sms_body");
			assertTrue(body, body.startsWith(item.getContent().replace(item.getUrl(), "")));
			assertTrue(body, body.contains(URLEncoder.encode(item.getUrl(), "UTF-8")));
		} finally {
			Config.configObject().setNeedStatistics(true);
		}
	}
}
