/*
 * Full-screen dialog that lists the points of interest supplied by the owning map activity's
 * getNearList. onCreate sets the layout and then calls init. init finds the views, attaches any
 * item listener stored earlier, and has getListData turn each point into a name/address map that a
 * SimpleAdapter binds to the item layout. setListener then wires the back button to dismiss.
 * setOnItemClickListener must be called before the dialog is first created, because init reads the
 * listener only when it runs.
 */
package cn.privodor.happibox.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.map.BaiduMapActivity;
import cn.brivotor.recollection.R;

import com.baidu.mapapi.MKPoiInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 *         周边展示列表
 * 
 */
public class NearDialog extends Dialog {
    private BaiduMapActivity mActivity;

    ListView mListView;

    SimpleAdapter mAdapter;

    ArrayList<HashMap<String, String>> mListData;

    AdapterView.OnItemClickListener mListener;

    Button backButton;

    /**
     * Formats a localized string resource against the map activity, with optional format
     * arguments.
     */
    private String rString(int id, Object... params) {
        return Util.getLocaleString(mActivity, id, params);
    }

    /**
     * 获得当前界面的Activity，并设置全屏属性
     * 
     * @param activity
     *            引用的Activity
     */
    public NearDialog(BaiduMapActivity activity) {
        // The fullScreenDialog style makes the list cover the screen.
        super(activity, R.style.fullScreenDialog);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baidu_map_near_list);
        setCanceledOnTouchOutside(true);
        init();
        setListener();
    }

    /**
     * 初始化NearDialog
     * 
     * @return boolean true 初始化成功
     */
    public boolean init() {
        boolean re = true;
        mListView = (ListView) findViewById(R.id.near_listview);
        backButton = (Button) findViewById(R.id.back_button);
        if (mListener != null) {
            // Attached before the adapter is set, but it only takes effect if it was stored before
            // init ran.
            mListView.setOnItemClickListener(mListener);
        }
        // With no points of interest the adapter is never set, so the list stays blank and false
        // is returned; getListData has already shown the toast.
        if (!getListData()) {
            re = false;
        } else {
            // The keys "name" and "address" must match those written by getListData; they map in
            // order to R.id.name and R.id.address in each row.
            mAdapter = new SimpleAdapter(mActivity, mListData,
                    R.layout.baidu_map_near_item, new String[] { "name",
                            "address" }, new int[] { R.id.name, R.id.address });
            mListView.setAdapter(mAdapter);
        }
        return re;
    }

    /**
     * Returns true only for a non-null, non-empty list. mListData is replaced only in that case;
     * for example, 5 points give 5 maps in the same order.
     */
    private boolean getListData() {
        boolean re = false;
        List<MKPoiInfo> list = this.mActivity.getNearList();
        if (list != null && list.size() != 0) {
            int size = list.size();
            ArrayList<HashMap<String, String>> listOfHash = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < size; i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                MKPoiInfo info = list.get(i);
                map.put("name", info.name);
                map.put("address", info.address);
                listOfHash.add(map);// 加入listOfHash
            }
            mListData = listOfHash;
            re = true;
        } else {
            // An empty or null list tells the user with a short toast instead of opening an empty
            // adapter.
            Util.toastShort(mActivity, rString(R.string.nearby_list_is_empty));
        }
        return re;
    }

    /**
     * 设置Item监听器
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // Only stored here; it reaches the ListView when init runs, so setting it after onCreate
        // has no effect unless init is called again.
        mListener = listener;
    }

    private void setListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
