/*
 * Shows one image, or a browsable list of media items, full screen in a focusable popup over a
 * parent view. A showPopupWindow overload stores the current uri (and, for the list form, the list
 * and index), sets the caption, posts loadImage and opens the window. Flings seen by the gesture
 * detector move the index through showFollowingImage or showPreviousImage, which refresh the
 * caption and uri in changeImage and then reload. The buttons hand the current uri to an external
 * viewer through viewOriginImage, and a tap on the image or a failed decode closes the popup.
 */
package cn.privodor.happibox.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.model.Media;
import cn.brivotor.recollection.R;

import java.io.File;
import java.util.List;

public class ImgPopupWindow {

	private Context mContext;
	private PopupWindow mPopupWindow; // the fullscreen image viewer window

	private LayoutInflater mLayoutInflater;
	private View maskPopupWindwow;

	private List<Media> mImageList; // the image list to browse
	private Uri mImageUri; // the current image uri
	/**
	 * Index of the current item in mImageList; it only has meaning while mImageList is non-null.
	 */
	private int mPosition;
	private View mParentView; // Need my parent view to show popup window

	private ImageView mImageView;
	private TextView mTextView;
	private ImageButton mViewOriginImage;
	private TextView mViewOriginImageText;
	private GestureDetector mGestureDetector;

	public ImgPopupWindow(Context context, View parentView) {

		mContext = context;
		mParentView = parentView;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		maskPopupWindwow = mLayoutInflater.inflate(R.layout.mask_layout, null);
		mImageView = (ImageView) maskPopupWindwow.findViewById(R.id.pre_imageview);
		mTextView = (TextView) maskPopupWindwow.findViewById(R.id.description_text);
		mViewOriginImage = (ImageButton) maskPopupWindwow.findViewById(R.id.view_origin_img);
		mViewOriginImageText = (TextView) maskPopupWindwow.findViewById(R.id.view_origin_img_text);

		mPopupWindow = new PopupWindow(maskPopupWindwow, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		mPopupWindow.setFocusable(true);
		// Together with setFocusable, a background drawable lets the back key and touches outside
		// the popup close it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

		mPopupWindow.setTouchable(true);
		// Every touch goes through the gesture detector first. onDown returns false, so taps still
		// reach the image and buttons, while a recognised fling returns true and consumes the
		// lift. mGestureDetector is created further down, but it is only read once a touch
		// arrives, after the constructor has returned.
		mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		mViewOriginImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewOriginImage();
				// The popup closes whether or not a viewer app was found.
				mPopupWindow.dismiss();
			}
		});
		mViewOriginImageText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewOriginImage();
				mPopupWindow.dismiss();
			}
		});
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});

		// swipe left/up shows the next image, swipe right/down the previous one
		mGestureDetector = new GestureDetector(mContext, new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Horizontal distance is tested before vertical, and a move must exceed 120
				// pixels. Example: start x 400 and end x 250 give 150 > 120, so the next image
				// shows. An x change of 50 with start y 500 and end y 300 falls through to the
				// vertical test and also shows the next image.
				if(e1.getX() - e2.getX() > 120){
					showFollowingImage();
					return true;
				}else if(e1.getX() - e2.getX() < -120){
					showPreviousImage();
					return true;
				}else if(e1.getY() - e2.getY() > 120){
					showFollowingImage();
					return true;
				}else if(e1.getY() - e2.getY() < -120){
					showPreviousImage();
					return true;
				}
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
	}

	/**
	 * Moves forward one item and stops at the last index; in single-uri mode, with no list, a
	 * swipe closes the popup instead. Example: with 5 items at position 4, nothing changes.
	 */
	private void showFollowingImage(){
		if (mImageList == null) {
			mPopupWindow.dismiss();
		} else if (mPosition < mImageList.size() - 1) {
			mPosition++;
			changeImage();
		}
	}

	/**
	 * Mirror of showFollowingImage: it stops at index 0 and closes the popup when there is no
	 * list.
	 */
	private void showPreviousImage(){
		if (mImageList == null) {
			mPopupWindow.dismiss();
		} else if (mPosition > 0) {
			mPosition--;
			changeImage();
		}
	}

	private void changeImage() {
		// The caption shows the 1-based position. Position 2 of 5 items reads "(3/5) " followed by
		// the item's description.
		mTextView.setText("(" + (mPosition + 1) + "/" + mImageList.size() + ") " + mImageList.get(mPosition).getDescription());
		mImageUri = mImageList.get(mPosition).getMediaUri();
		loadImage();
	}
	
	/**
	 * Hands the current uri to whichever app handles ACTION_VIEW for any image type. With no such
	 * app, the exception is caught and a toast is shown instead.
	 */
	private void viewOriginImage(){
		// View origin image
		if (mImageUri != null) {
			Util.logD("view origin image:" + mImageUri.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(mImageUri, "image/*");
			try {
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Util.toastShort(mContext, rString(R.string.picture_tool_not_found));
			}
		}
	}

	@SuppressWarnings("deprecation")
	private String rString(int resId, Object ... args) {
		return Util.getLocaleString(mContext, resId, args);
	}

	private void loadImage() {
		
		// The uri path is treated as a file path; a uri without one is ignored and the view keeps
		// what it showed.
		if (mImageUri != null && mImageUri.getPath() != null) {
			Bitmap bitmap = null;
			File file = new File(mImageUri.getPath());
			// File.length is in bytes and is 0 when the path names no file. Such a uri therefore
			// takes the direct decode, which yields null and ends in the failure branch below.
			long len = file.length();
			// small files are decoded directly, larger ones scaled to the view size
			if (len < 2000) {
				try {
					bitmap = BitmapFactory.decodeFile(mImageUri.getPath());
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
				}
			}else{
				// The measured size of the image view is the decode target, which is why loading
				// is posted rather than run at once.
				bitmap = Util.loadImage(mContext, mImageUri, mImageView.getMeasuredWidth(), mImageView.getMeasuredHeight(), true);
			}
			// A failed decode, including an OutOfMemoryError caught above, hides the view, closes
			// the popup and reports the failure.
			if(bitmap == null){
				if (mImageView != null) {
					mImageView.setVisibility(View.INVISIBLE);
				}
				mPopupWindow.dismiss();
				Util.toastShort(mContext, rString(R.string.load_picture_failed));
			}else{
				mImageView.setImageBitmap(bitmap);
				mImageView.setVisibility(View.VISIBLE);
			}

		}
	}
	
	public void showPopupWindow(Uri imageUri){
		// Shows the image with an empty caption.
		this.showPopupWindow(imageUri, "");
	}

	// use the uri and the parent view to show the popup window
	public void showPopupWindow(Uri imageUri, String imageDescription) {
		if (imageUri == null){
			return;
		}
		mImageUri = imageUri;
		// A single uri ends an earlier list; the list form sets its list and caption after this.
		mImageList = null;
		mTextView.setText(imageDescription);
		// Posting defers loading until after showAtLocation below has returned, when the image
		// view can have a measured size.
		mImageView.post(new Runnable(){
			@Override
			public void run() {
				loadImage();
			}
		});
		mPopupWindow.showAtLocation(mParentView, Gravity.CENTER, 0, 0);
	}

	public void showPopupWindow(List<Media> list, int index) {
		// A null list or an index outside 0..size-1 returns without showing anything; for 3 items,
		// index 3 is rejected.
		if (list == null || index < 0 || index >= list.size()) {
			return;
		}
		showPopupWindow(list.get(index).getMediaUri(), list.get(index).getDescription());
		// Set after the call above because that call clears mImageList. The posted load reads
		// mImageUri, which already holds this item's uri.
		mImageList = list;
		mPosition = index;
		// Replaces the plain description set above with the counter form that changeImage uses.
		mTextView.setText("(" + (mPosition + 1) + "/" + mImageList.size() + ") "
				+ mImageList.get(mPosition).getDescription());
	}
}
