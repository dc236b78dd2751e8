/*
 * Builds iOS-style black dialogs. Both static builders return a plain Dialog styled with
 * R.style.MyDialog rather than a BlackDialog. The first fills three texts and sends both buttons
 * to one listener. The second shows the given strings as a list through a shared static
 * DialogAdapter and narrows the window to the display width minus 100 pixels. A BlackDialog
 * created directly only sets R.layout.dialog, with no texts or listeners.
 */
package com.lordevex.wx.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.adapter.DialogAdapter;

/**
 * 仿ios黑弹窗
 */
public class BlackDialog extends Dialog {
	Context context;
	/**
	 * Each call to the list builder replaces this shared adapter, so it holds the list of the most
	 * recently built list dialog.
	 */
	public static DialogAdapter adapter;

	public BlackDialog(Context context) {
		super(context);
	}

	/**
	 * Only this constructor stores the context.
	 */
	public BlackDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
	}

	/**
	 * Puts s1, s2 and s3 into t1, t2 and t3 in that order; del and cancel share cl, so cl must
	 * tell them apart by view id.
	 */
	public static Dialog build(Context context, String s1, String s2, String s3, View.OnClickListener cl) {
		Dialog dialog = new Dialog(context, R.style.MyDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog, null);
		AQuery aq = new AQuery(view);
		aq.id(R.id.t1).text(s1);
		aq.id(R.id.t2).text(s2);
		aq.id(R.id.t3).text(s3);
		aq.id(R.id.del).clicked(cl);
		aq.id(R.id.cancel).clicked(cl);

		dialog.setContentView(view);
		return dialog;
	}

	/**
	 * The strings in s become the list rows; cl2 receives row clicks and cl receives the cancel
	 * click.
	 */
	public static Dialog build(Context context, View.OnClickListener cl,AdapterView.OnItemClickListener cl2, String... s) {
		Dialog dialog = new Dialog(context, R.style.MyDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog2, null);

		AQuery aq = new AQuery(view);
		adapter=new DialogAdapter(context);
		adapter.setData(s);
		aq.id(R.id.listview).adapter(adapter).itemClicked(cl2);
		aq.id(R.id.cancel).clicked(cl);

		dialog.setContentView(view);
		
		// The cast requires an Activity as context; a display 720 pixels wide gives a dialog 620
		// wide.
		WindowManager windowManager = ((Activity)context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = display.getWidth()-100;
		dialog.getWindow().setAttributes(lp);
		return dialog;
	}
}
