/*
 * Supplies the cells of one emoji grid page from WXApp's face map and always reports NUM + 1
 * cells. These are the page's faces, blank cells when the last page runs short, and a delete cell
 * at index NUM.
 */
package com.lordevex.wx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lordevex.copycatwx.R;
import com.wx.app.WXApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情面板的一页：WXApp.NUM个表情，最后一格（下标WXApp.NUM）是删除键。
 * 第page页的表情是表情表里从page*WXApp.NUM起的那几个，顺序与ChatActivity取表情时一致。
 */
public class FaceAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final List<Integer> mFaces;

	public FaceAdapter(Context context, int page) {
		mInflater = LayoutInflater.from(context);
		List<Integer> all = new ArrayList<Integer>(WXApp.getInstance().getFaceMap().values());
		// Both bounds are clamped to the list size, so a page past the end gets an empty sublist
		// rather than an exception. Example: if NUM were 20 with 45 faces, page 2 spans 40..45 and
		// shows 5 faces, 15 blanks and the delete key.
		int from = Math.min(page * WXApp.NUM, all.size());
		int to = Math.min(from + WXApp.NUM, all.size());
		mFaces = all.subList(from, to);
	}

	@Override
	public int getCount() {
		return WXApp.NUM + 1;
	}

	@Override
	public Object getItem(int position) {
		// Blank cells and the delete cell both return null, so callers must tell them apart by
		// position.
		return position < mFaces.size() ? mFaces.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView face = (ImageView) (convertView != null ? convertView
				: mInflater.inflate(R.layout.view_face_item, parent, false));
		if (position == WXApp.NUM) {
			face.setImageResource(android.R.drawable.ic_input_delete);
		} else if (position < mFaces.size()) {
			face.setImageResource(mFaces.get(position));
		} else {
			face.setImageDrawable(null);
		}
		return face;
	}
}
