/*
 * Shows one day's content list per page in a horizontally swiped ViewPager, with a
 * MonthlyPageHeader whose date text, timeline and previous/next buttons follow the selected page.
 * The pager reports 10000 pages but only three list views exist: page n uses view n % 3, so the
 * current page and its two neighbours always get distinct views. currentPageNum and currentDate
 * describe the selected page, while loadListViewData fills preDayDate and followingDayDate from
 * ContentDbAdapter lookups around currentDate. Jumps to a date go through setCurrentPageNumDate
 * and swipes go through onPageSelected, and both end by reloading the lists and redrawing the
 * header.
 */
package cn.privodor.happibox.widget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.DailyContentList;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.ContentWithMediaList;
import cn.brivotor.recollection.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DailyPage extends FrameLayout {
    private RelativeLayout mainLayout;
    private Context mContext;
    private MonthlyPageHeader myTimelineViewHorizontal;

    private ViewPager mPagerView;
    private LayoutInflater mInflater;
    private ViewPagerAdapter mPagerAdapter;
    /**
     * The three recycled page views; each carries its ContentListViewHolder as its tag, set in
     * initPagerView and read back by getViewHolder.
     */
    private List<View> mViewList;

    // 记录当前的屏数，当滑动到左边或者右边时更新
    private int currentPageNum;
    private Calendar followingDayDate; // 后一天
    private Calendar currentDate; // 当前一天
    private Calendar preDayDate; // 前一天

    /**
     * Outer listener that every page's holder forwards to; while it is null each forwarded call
     * returns false.
     */
    private ContentListViewHolder.OnContentListItemListener onListItemListener;

    private String rString(int id, Object ... params) {
        return Util.getLocaleString(mContext, id, params);
    }

    /**
     * Formats dates for the header text with the pattern from the yyyyMMdd string resource.
     */
    final SimpleDateFormat fullFormat;

    public DailyPage(Context context) {
        super(context);
        mContext = context;
        fullFormat = new SimpleDateFormat(rString(R.string.yyyyMMdd), Locale.getDefault());
        // init must follow the fullFormat assignment because it ends in gotoToday, which formats
        // the header date; setListener comes after init because it attaches to the header and
        // pager that init creates.
        init(context);
        setListener();
    }

    public DailyPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        fullFormat = new SimpleDateFormat(rString(R.string.yyyyMMdd), Locale.getDefault());
        init(context);
        setListener();
    }

    public DailyPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        fullFormat = new SimpleDateFormat(rString(R.string.yyyyMMdd), Locale.getDefault());
        init(context);
        setListener();
    }

    public void init(Context context) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and then added explicitly, so mainLayout is the
        // RelativeLayout itself rather than this FrameLayout.
        mainLayout = (RelativeLayout) mInflater.inflate(R.layout.daily_page, this, false);
        myTimelineViewHorizontal = (MonthlyPageHeader) mainLayout
                .findViewById(R.id.myTimelineViewHorizontal);
        addView(mainLayout);

        initPagerView();

        mPagerView.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void initPagerView() {
        mPagerView = (ViewPager) mainLayout.findViewById(R.id.content_list_pagerview);
        mViewList = new ArrayList<View>();

        // Three views cover the current page plus one neighbour on each side, which are the only
        // pages loadListViewData fills.
        for (int i=0; i<3; i++) {
            View view = mInflater.inflate(R.layout.content_listview, this, false);
            mViewList.add(view);

            ListView listView = (ListView) view.findViewById(R.id.listview);
            ContentListViewHolder holder = new ContentListViewHolder(mContext, listView);
            // Each holder relays its item events to onListItemListener, read at call time, so a
            // listener set later through setOnListItemListener still reaches every page.
            holder.setOnListItemListener(new ContentListViewHolder.OnContentListItemListener(){
                @Override
                public boolean onLongItemClick(AdapterView<?> parent, View view, int position,
                        long id, ContentWithMediaList content) {
                    return onListItemListener != null &&
                            onListItemListener.onLongItemClick(parent, view, position, id, content);
                }

                @Override
                public boolean onItemClick(AdapterView<?> parent, View view, int position,
                        long id, ContentWithMediaList content) {
                    return onListItemListener != null &&
                            onListItemListener.onItemClick(parent, view, position, id, content);
                }

                @Override
                public boolean onDataChanged() {
                    return onListItemListener != null &&
                            onListItemListener.onDataChanged();
                }

            });
            // Starts with a today filter; loadListViewData replaces it with the page's own day
            // before each load, and its cast relies on this being a DailyContentList.
            holder.setIContentList(new DailyContentList(mContext, Util.getTodayCalendar()));
            view.setTag(holder);
        }

        mPagerAdapter = new ViewPagerAdapter();
        mPagerView.setAdapter(mPagerAdapter);
        // Must run after setAdapter, since gotoToday calls setCurrentItem and notifyDataSetChanged
        // on the pager and its adapter.
        gotoToday();
    }

    private void setListener() {
        // Picking a date on the header timeline jumps the pager back to the middle page showing
        // that date, then sets the date text to size 14.
        myTimelineViewHorizontal.mTimelineViewHorizontal
                .setOnDateSelectionListener(new MonthlyTimelineView.OnDateUpdateListener() {
                    @Override
                    public void updateDate(Date date) {
                        Calendar calendar = Util.getTodayCalendar();
                        calendar.setTime(date);
                        gotoOneDay(calendar);
                        myTimelineViewHorizontal.showDate.setTextSize(14);
                        myTimelineViewHorizontal.showDate.setPadding(0, 2, 0, 0);
                    }
                });
        // The update listener only rewrites and restyles the header text, at size 17, without
        // moving the pager or reloading lists.
        myTimelineViewHorizontal.mTimelineViewHorizontal
                .setOnDateUpdateListener(new MonthlyTimelineView.OnDateUpdateListener() {

                    @Override
                    public void updateDate(Date date) {
                        myTimelineViewHorizontal.showDate
                                .setText(fullFormat.format(date));
                        myTimelineViewHorizontal.showDate.setTextSize(17);
                        myTimelineViewHorizontal.showDate.setPadding(0, -5, 0, 0);
                    }
                });

        // The header buttons move the pager by one page, which then goes through onPageSelected
        // just like a swipe.
        myTimelineViewHorizontal.nextButton
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mPagerView.arrowScroll(View.FOCUS_RIGHT);
                    }
                });

        myTimelineViewHorizontal.preButton
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mPagerView.arrowScroll(View.FOCUS_LEFT);
                    }
                });

        mPagerView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int pageNum) {
                // Shifts the three dates one step: with current page 5000, selecting 4999 promotes
                // the old preDayDate to currentDate and demotes the old current day to
                // followingDayDate; selecting 5001 does the mirror image.
                if (pageNum < currentPageNum) {// 后一页到了当前页
                    followingDayDate = currentDate;
                    currentDate = preDayDate;
                    currentPageNum = pageNum;
                } else if (pageNum > currentPageNum) {// 前一页到了当前页
                    preDayDate = currentDate;
                    currentDate = followingDayDate;
                    currentPageNum = pageNum;
                }
                // The pager has already built the page beyond the new neighbour, relative to the
                // old current day, so the neighbours are reloaded around the new one.
                listRefresh();
                setTimeLine(currentDate);
            }
        });
    }

    /**
     * Maps a pager position to one of the three views by remainder: 4999, 5000 and 5001 give views
     * 1, 2 and 0. pageNum must be non-negative, since Java's % keeps the sign of the dividend.
     */
    public ContentListViewHolder getViewHolder(int pageNum) {
        int num = pageNum % mViewList.size();
        View view = mViewList.get(num);
        return (ContentListViewHolder) view.getTag();
    }

    private void setTimeLine(Calendar calendar) {
        try {
            myTimelineViewHorizontal.showDate.setText(
                    fullFormat.format(calendar.getTime()));
            myTimelineViewHorizontal.mTimelineViewHorizontal
                    .setDate(calendar.getTime());
        } catch (NullPointerException e) {
        }
    }

    /**
     * currentPageNum and currentDate are set before setCurrentItem and notifyDataSetChanged
     * because both can make the adapter call instantiateItem, whose loadListViewData compares each
     * page against them.
     */
    private void setCurrentPageNumDate(int pageNum, Calendar cld) {
        currentPageNum = pageNum;
        currentDate = cld;
        mPagerView.setCurrentItem(currentPageNum);
        mPagerAdapter.notifyDataSetChanged();
        setTimeLine(currentDate);
    }

    private void setCurrentPageNumDate(Calendar cld) {
        // Every date jump lands on page 5000, half of COUNT, leaving about 5000 swipes in either
        // direction; the day shown comes from cld, not from the page number.
        setCurrentPageNumDate(mPagerAdapter.getCount() / 2, cld);
    }

    public void gotoToday() {
        setCurrentPageNumDate(Util.getTodayCalendar());
    }

    public void gotoOneDay(Calendar calendar) {
        setCurrentPageNumDate(calendar);
    }


    /**
     * Shows the day of the content's time, through the same jump as a date picked on the timeline.
     */
    public void gotoOneContent(Content content) {
        gotoOneDay(content.getContentTime());
    }


    public void listRefresh() {
        // Refresh current, previous and next View Pager Page
        for (int i : new int[] {0, -1, 1}) {
            // Offsets are taken from the pager's current item, so a current item of 5000 reloads
            // pages 5000, 4999 and 5001.
            int pageNum = mPagerView.getCurrentItem() + i;
            loadListViewData(pageNum);
        }
    }
    /**
     * Picks the page's day by its side of currentPageNum: pages to the left get the day
     * selectPreDayContentTime returns for currentDate, pages to the right the day
     * selectFollowingDayContentTime returns, and the current page currentDate itself. A looked-up
     * day is also stored in preDayDate or followingDayDate, which onPageSelected later promotes to
     * currentDate.
     */
    private void loadListViewData(int pageNum) {
        ContentListViewHolder holder = getViewHolder(pageNum);
        DailyContentList dailyContentList;

        dailyContentList = (DailyContentList)holder.getIContentList();
        // A null currentDate falls back to today, so a load that comes before any date is set
        // still has a day to filter on.
        if (currentDate == null) {
            currentDate = Util.getTodayCalendar();
        }
        if (pageNum < currentPageNum) {
            preDayDate = ContentDbAdapter.getInstance(mContext)
                    .selectPreDayContentTime(currentDate);
            dailyContentList.setFilters(preDayDate);
        } else if (pageNum > currentPageNum) {
            followingDayDate = ContentDbAdapter.getInstance(mContext)
                    .selectFollowingDayContentTime(currentDate);
            dailyContentList.setFilters(followingDayDate);
        } else {
            dailyContentList.setFilters(currentDate);
        }

        // Loads through the holder, then tells its list adapter to redraw with the new data.
        holder.loadListViewData();
        holder.listViewAdapter.notifyDataSetChanged();
    }

    /**
     * Serves a very long pager from the three recycled views; destroyItem never detaches a page
     * and saveState keeps nothing.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        static final int COUNT = 10000;

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return COUNT;
        }

        @Override
        public Object instantiateItem(View container, int pageNum) {
            // Loads the page's data before handing back the view, so a view reused for another
            // position shows that position's day.
            loadListViewData(pageNum);

            int position = pageNum % mViewList.size();
            // The view is removed before being re-added because it is reused across positions and
            // never detached by destroyItem; adding a view that already has a parent throws.
            View view = mViewList.get(position);
            ((ViewPager) container).removeView(view);
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged rebuild every page through instantiateItem,
         * which is how setCurrentPageNumDate reloads all three lists after a date jump.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    public void setOnListItemListener(ContentListViewHolder.OnContentListItemListener onListItemListener) {
        this.onListItemListener = onListItemListener;
    }
}
