/*
 * Builds a three-page swipeable introduction: two image pages and an inflated last page that holds
 * a start button. The pages are created once in the constructor and kept in mListViews. A
 * PagerAdapter over that list adds and removes the same view objects as the ViewPager asks for
 * them. The start button is a public field so the host can attach the action that ends the
 * introduction.
 */
package cn.privodor.happibox.widget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.brivotor.recollection.R;

import java.util.ArrayList;
import java.util.List;

public class IntroduceView extends RelativeLayout{
	private List<View> mListViews;
	public Button startUse;
	ViewPager collection;
	
	public IntroduceView(Context context) { 
		super(context);
		// One params object, full width and wrapped height, is shared by both image pages and by
		// the pager itself.
		LayoutParams rl = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		mListViews = new ArrayList<View>();
		View view1 = new View(context);
		view1.setBackgroundDrawable(getResources().getDrawable(R.drawable.page1));
		view1.setLayoutParams(rl);
		
		View view2 = new View(context);
		view2.setBackgroundDrawable(getResources().getDrawable(R.drawable.page2));
		view2.setLayoutParams(rl);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating against this layout with attachToRoot false applies RelativeLayout params from
		// the XML without adding the page here; the pager adds it later.
		RelativeLayout introduceLastpage = (RelativeLayout)inflater.inflate(R.layout.introduce_lastpage, this, false);
		startUse = (Button)introduceLastpage.findViewById(R.id.start_use);
		mListViews.add(view1);
		mListViews.add(view2);
		mListViews.add(introduceLastpage);
		
		collection = new ViewPager(context);
		IntroduceViewPagerAdapter introduceViewPagerAdapter = new IntroduceViewPagerAdapter();
		collection.setAdapter(introduceViewPagerAdapter);
        addView(collection, rl);
    }
	
	private class IntroduceViewPagerAdapter extends PagerAdapter { 
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView(mListViews.get(position));
		}
 
		@Override
		public void finishUpdate(View view) {
		}
 
		@Override
		public int getCount() {
			return mListViews.size();
		}
 
		@Override
		public Object instantiateItem(View view, int position) {
			((ViewPager) view).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}
 
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}
 
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
 
		@Override
		public Parcelable saveState() {
			// Nothing is saved, so the pager keeps no adapter state across restores.
			return null;
		}
		@Override
		public void startUpdate(View arg0) {
		}

	}
}
