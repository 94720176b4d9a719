/*
 * Shares one content item, building on the sync flow that SyncDialog supplies (setSyncListener,
 * start, the progress dialog). share stores the target ids, then either syncs and, once the sync
 * succeeds, runs a ShareContentTask to fetch a share URL, or, offline with no media, reports an
 * empty URL at once. The task's callbacks drive the progress dialog and are relayed to
 * mShareListener, which shareByMail sets to a listener that puts the text into a plain-text send
 * chooser. hasPostData and hasPostMedia report whether updated content or media is waiting to
 * upload.
 */
package cn.privodor.happibox.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import cn.privodor.happibox.common.NetworkManager;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.db.UserPrefDbAdapter;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.task.ShareContentTask;
import cn.privodor.happibox.task.SyncTask;
import cn.brivotor.recollection.R;

/**
 * 分享内容的对话框
 * 
 */
public class ShareContentDialog extends SyncDialog {
	protected String mBookUUID;
	protected String mContentUUID;

	protected int mPlatform;
	protected String mMailTo;

	protected ShareContentTask shareTask;
	protected ShareContentTask.ShareListener mShareListener;

	private String rString(int id, Object... params) {
		return Util.getLocaleString(mContext, id, params);
	}

	public ShareContentDialog(Context mContext) {
		super(mContext);
	}

	public void setShareListener(ShareContentTask.ShareListener listener) {
		mShareListener = listener;
	}

	/**
	 * 通过邮件分享
	 * 
	 * @param content
	 */
	public void shareByMail(final Content content) {
		if (content != null) {
			setShareListener(new ShareContentTask.ShareListener() {
				@Override
				public void onSuccess(String url) {
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, rString(R.string.shared_from_privodor));
					intent.putExtra(Intent.EXTRA_TEXT, getShareContent(content, url));
					try {
						mContext.startActivity(Intent.createChooser(intent, rString(R.string.choose_share_tool)));
					} catch (ActivityNotFoundException e) {
						Util.toastShort(mContext, rString(R.string.share_tool_not_founded));
					}
				}

				@Override
				public void onFail(int errCode, String errMsg) {
				}

				@Override
				public void onProgressUpdate(String... values) {
				}

				@Override
				public void onPreExecute() {
				}

				@Override
				public void onPostExecute() {
				}

			});

			// The mail share always passes platform 10 and a null mailTo into share.
			share(content.getBookUUID(), content.getContentUUID(), 10, null);
		}
	}

	/**
	 * For title "T", description "D" and url "u" the text is "《T》\nD\nu"; a null or empty url
	 * leaves the body as "《T》\nD".
	 */
	public static String getShareContent(Content content, String url) {
		String bdStr = "《" + content.getTitleWithTime() + "》\n" + content.getDescription();
		if (url != null && !url.equals("")) {
			bdStr += "\n" + url;
		}
		return bdStr;
	}

	// 同步成功后创建分享任务
	protected void newShareTask() {
		shareTask = new ShareContentTask(mContext, mContentUUID, mBookUUID, mPlatform, mMailTo);
		shareTask.setShareListener(new ShareContentTask.ShareListener() {
			@Override
			public void onProgressUpdate(String... values) {
				// Only the first progress value becomes the dialog message; the full array is
				// passed on to the listener.
				dialog.setMessage(values[0]);
				if (mShareListener != null)
					mShareListener.onProgressUpdate(values);
			}

			@Override
			public void onPreExecute() {
				showProgressDialog();
				dialog.setMessage(rString(R.string.fetching_share_url));
				if (mShareListener != null)
					mShareListener.onPreExecute();
			}

			@Override
			public void onPostExecute() {
				dissmissProgressDialog();
				if (mShareListener != null)
					mShareListener.onPostExecute();
			}

			@Override
			public void onSuccess(String url) {
				if (mShareListener != null) {
					mShareListener.onSuccess(url);
				}
			}

			@Override
			public void onFail(final int errCode, final String errMsg) {
				// The error text is always shown as a toast, with or without a listener.
				Util.toastShort(mContext, errMsg);
				if (mShareListener != null) {
					mShareListener.onFail(errCode, errMsg);
				}
			}
		});
	}

	public void share(String bookUUID, String contentUUID, int platform, String mailTo) {
		// The arguments are kept in fields because the share task is built later in the sync
		// callback, not here.
		mBookUUID = bookUUID;
		mContentUUID = contentUUID;
		mPlatform = platform;
		mMailTo = mailTo;

		// Online, the content is synced first and then fetches its URL, so that the link shows it
		// with its media; for content with media the sync says when it cannot start (offline,
		// logged out).
		int mediaCount = MediaDbAdapter.getInstance(mContext).selectMediaListByContentUUID(contentUUID).size();
		// 先同步，再http请求。
		if (mediaCount > 0 || NetworkManager.getInstance(mContext).isOnline()) { // 有媒体文件
			syncThenShare();
		} else if (mShareListener != null) {
			// Offline, text-only content skips the URL fetch and the listener gets an empty URL,
			// which getShareContent leaves out of the body.
			mShareListener.onSuccess("");
		}
	}

	private void syncThenShare() {
		// Only sync success is handled: the share task is created and started from there, and a
		// failed sync starts no share.
		setSyncListener(new SyncTask.SyncListener() {

			@Override
			public void onSuccess() {
				newShareTask();
				shareTask.execute();
			}

			@Override
			public void onProgressUpdate(String... values) {

			}

			@Override
			public void onPreExecute() {

			}

			@Override
			public void onPostExecute() {

			}

			@Override
			public void onFail(int errCode, String errMsg) {

			}
		});
		start();
	}

	public boolean hasPostData() {
		return ContentDbAdapter.getInstance(mContext).selectUpdatedContentList().size() > 0 || hasPostMedia();
	}

	/**
	 * The || and && operators short-circuit, so the type-2 media query runs only on wifi with a
	 * storage access token present.
	 */
	public boolean hasPostMedia() {
		return // 有类型1的媒体要上传
		MediaDbAdapter.getInstance(mContext).selectUpdatedMediaList(1).size() > 0 ||
		// 在wifi连接时，并且已有存储访问令牌，才上传类型2的媒体
				(NetworkManager.getInstance(mContext).isWifi() &&
				UserPrefDbAdapter.getInstance(mContext).getBaiduStorageAccessToken() != null &&
				MediaDbAdapter.getInstance(mContext).selectUpdatedMediaList(2).size() > 0);
	}
}
