/*
 * Builds each photo page on demand as a full-size ImageView loaded through AQuery and removes it
 * when the pager drops the page. A tap calls onBackPressed on the hosting Activity so the browser
 * closes.
 */
package com.lordevex.wx.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.wx.app.WXApp;

import java.io.File;
import java.util.List;

/**
 * 照片浏览的翻页：每页一张图，http开头的按网址加载，其余按本地文件加载。点图片关闭浏览。
 */
public class ImageBrowserAdapter extends PagerAdapter {

	private final List<String> mPhotos;

	/** application和type不影响显示，每页的Context取自ViewPager */
	public ImageBrowserAdapter(WXApp application, List<String> photos, String type) {
		mPhotos = photos;
	}

	@Override
	public int getCount() {
		return mPhotos.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final Context context = container.getContext();
		ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		String path = mPhotos.get(position);
		AQuery aq = new AQuery(image);
		// A null path adds the page but leaves it blank.
		if (path != null && path.startsWith("http")) {
			// Remote photos use AQuery's memory and file caches, with target width 0 so they are
			// not downsampled, and default_load as the fallback image.
			aq.image(path, true, true, 0, R.drawable.default_load);
		} else if (path != null) {
			// Local files are decoded downsampled to about the screen width in pixels.
			aq.image(new File(path), context.getResources().getDisplayMetrics().widthPixels);
		}
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof Activity) {
					((Activity) context).onBackPressed();
				}
			}
		});
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
