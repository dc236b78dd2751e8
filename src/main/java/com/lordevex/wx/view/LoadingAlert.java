/*
 * Lays a loading view from R.layout.loadingalert over an activity's or dialog's content, with its
 * message shown in android.R.id.text1. show and hide only toggle visibility, so one instance can
 * be reused without re-adding the view.
 */
package com.lordevex.wx.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordevex.copycatwx.R;

public class LoadingAlert {

    private View              mView;
    private TextView          mText;

    /**
     * Added on top of the existing activity content, filling it and centred.
     */
    public LoadingAlert(final Activity activity) {
        mView = LayoutInflater.from(activity).inflate(R.layout.loadingalert, null);
        mText = (TextView)mView.findViewById(android.R.id.text1);

        final LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lay.gravity = Gravity.CENTER;

        activity.addContentView(mView, lay);
    }

    public LoadingAlert(Dialog dialog) {
        mView = dialog.getLayoutInflater().inflate(R.layout.loadingalert, null);
        mText = (TextView)mView.findViewById(android.R.id.text1);

        // Reads the current size of the dialog's decor view, which must already exist; later size
        // changes are not followed.
        final ViewGroup.LayoutParams lay = new ViewGroup.LayoutParams(dialog.getWindow().peekDecorView().getWidth(),dialog.getWindow().peekDecorView().getHeight());

        dialog.addContentView(mView, lay);
    }
    //设置消息
    public void setMessage(String message) {
        mText.setText(message);
    }

    public void hide() {
        // GONE keeps the view attached, so show can bring it back.
        mView.setVisibility(View.GONE);
    }

    public void show() {
        mView.setVisibility(View.VISIBLE);
    }
}
