/*
 * Lets the user pick images from the device's media store and returns their file paths. onCreate
 * loads every image path into images, newest modified first, and then binds a grid adapter over
 * that list. Tapping a cell toggles its path in selected, redraws the grid and relabels the
 * confirm button. Confirm returns selected as the "list" extra with RESULT_OK; back returns
 * RESULT_CANCELED with no data.
 */
package com.lordevex.wx.imageselect;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.wx.app.BaseLifeActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * 从手机相册选择图片，返回所选图片路径（"list"）
 */
public class ImageSelectActivity extends BaseLifeActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private AQuery aq;
	private ArrayList<String> images = new ArrayList<String>();
	/**
	 * Paths in the order they were tapped. A path is held at most once, because tapping it again
	 * removes it.
	 */
	private ArrayList<String> selected = new ArrayList<String>();
	private ImageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_select);
		aq = new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);
		aq.id(R.id.image_select_confirm_btn).clicked(this);
		// Must run before the adapter is attached and before the empty check, since both read
		// images.
		loadImages();
		adapter = new ImageAdapter();
		aq.id(R.id.image_select_gridview).adapter(adapter);
		aq.id(R.id.image_select_gridview).itemClicked(this);
		if (images.isEmpty()) {
			aq.id(R.id.image_select_empty_tv).visible();
		} else {
			aq.id(R.id.image_select_empty_tv).gone();
		}
		showCount();
	}

	/**
	 * 查询手机里的图片，最新的在前
	 */
	private void loadImages() {
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		// A null cursor leaves images empty, so onCreate shows the empty label and the grid has no
		// cells.
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			images.add(cursor.getString(0));
		}
		cursor.close();
	}

	private void showCount() {
		// The label and the enabled flag both follow selected. For example, two picks read 发送(2),
		// and with none picked the button is disabled, so an empty list is never returned with
		// RESULT_OK.
		aq.id(R.id.image_select_confirm_btn).text("发送(" + selected.size() + ")")
				.enabled(selected.size() > 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.image_select_confirm_btn:
			Intent data = new Intent();
			data.putExtra("list", selected);
			setResult(RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String path = images.get(position);
		// Matching is by string equality. Tapping the same cell twice adds its path and then
		// removes it, leaving selected as it was.
		if (selected.contains(path)) {
			selected.remove(path);
		} else {
			selected.add(path);
		}
		adapter.notifyDataSetChanged();
		showCount();
	}

	private class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			AQuery itemAQ;
			if (v == null) {
				v = LayoutInflater.from(ImageSelectActivity.this).inflate(
						R.layout.item_image_select, null);
				itemAQ = new AQuery(v);
				v.setTag(itemAQ);
			} else {
				itemAQ = (AQuery) v.getTag();
			}
			String path = images.get(position);
			// The file is decoded for a target width of 200 rather than at full size.
			itemAQ.id(R.id.item_image_iv).image(new File(path), 200);
			// Recycled cells are re-ticked from selected on every bind, so a reused view never
			// keeps the tick of the path it showed before.
			itemAQ.id(R.id.item_image_cb).checked(selected.contains(path));
			return v;
		}
	}
}
