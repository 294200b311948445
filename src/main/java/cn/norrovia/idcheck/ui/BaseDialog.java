/*
 * Inflates the layout named at construction the first time show() runs and lays it over the whole
 * activity content. Later calls only make that same view visible again, so whatever was typed into
 * it survives a hide and reopen. Subclasses may override onCreateView to build their own view, and
 * getContentView stays null until the first show.
 */
package cn.norrovia.idcheck.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.norrovia.idcheck.util.ResourceUtil;

/**
 * A view laid over the activity's content, built from the named layout on the first show().
 */
public class BaseDialog {
    private final Activity activity;
    private final String layoutName;
    private View contentView;

    public BaseDialog(Activity activity, String layoutName) {
        this.activity = activity;
        this.layoutName = layoutName;
    }

    public View onCreateView() {
        return LayoutInflater.from(activity)
                .inflate(ResourceUtil.getLayoutId(activity, layoutName), null);
    }

    public void show() {
        // Adding the view only once keeps repeated show() calls from stacking copies of the layout
        // over the activity.
        if (contentView == null) {
            contentView = onCreateView();
            activity.addContentView(contentView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        contentView.setVisibility(View.VISIBLE);
    }

    public Activity getActivity() {
        return activity;
    }

    public View getContentView() {
        return contentView;
    }
}
