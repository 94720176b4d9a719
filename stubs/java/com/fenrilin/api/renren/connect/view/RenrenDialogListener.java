// Stand-in for com.renren.api.connect.android.view.RenrenDialogListener of the Renren SDK, as
// bundled by the share library under com.fenrilin.api.renren.connect.view: the page callbacks of
// the SDK's sign-in dialog.
package com.fenrilin.api.renren.connect.view;

public interface RenrenDialogListener {

    int onPageBegin(String url);

    boolean onPageStart(String url);

    void onPageFinished(String url);
}
