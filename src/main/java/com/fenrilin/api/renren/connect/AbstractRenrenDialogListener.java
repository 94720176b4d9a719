/*
 * Base listener with default callbacks: onPageBegin returns 2 for any URL containing "display" and
 * 0 otherwise, onPageStart returns false, and onPageFinished does nothing.
 */
package com.fenrilin.api.renren.connect;

import com.fenrilin.api.renren.connect.view.RenrenDialogListener;

abstract class AbstractRenrenDialogListener implements RenrenDialogListener {
    @Override
    public int onPageBegin(String url) {
        if (url.contains("display")) {
            return 2;
        }
        return 0;
    }

    @Override
    public boolean onPageStart(String url) {
        return false;

    }

    @Override
    public void onPageFinished(String url) {

    }
}
