/*
 * Shows one picture in a pager and can save it to the SD card. onCreate calls initViews,
 * initEvents and init in that order, because the last two use the views found by the first. For
 * TYPE_PHOTO with isNeedDownload set, ImageDownloadTask fetches the URL into FileUtil.Cache and
 * reports progress in mPtvPage. It then replaces the adapter with the saved file and enables the
 * download button. Otherwise the given path is shown directly, and the button copies the cached
 * file. Other image types leave the pager empty.
 */
package com.selrelio.view;

import android.app.Activity;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordevex.copycatwx.R;
import com.lordevex.wx.adapter.ImageBrowserAdapter;
import com.lordevex.wx.utils.FileUtil;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.T;
import com.wx.app.WXApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/***
 * 照片浏览
 * 
 */
public class ImageBrowserActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * IMAGE_TYPE is the intent extra key; init handles only the TYPE_PHOTO value.
	 */
	public static final String TYPE_ALBUM = "image_album";
	public static final String TYPE_PHOTO = "image_photo";
	public static final String IMAGE_TYPE = "image_type";
	private ScrollViewPager mSvpPager;
	private TextView mPtvPage;
	private String mType;
	private ImageBrowserAdapter mAdapter;
	WXApp mApplication;
	/**
	 * Read from the intent in init and set to false after a successful download.
	 */
	private Boolean isNeedDownload;
	private ImageView downloadView;
	private String picLocatName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imagebrowser);
		initViews();
		initEvents();
		init();
	}

	protected void initViews() {
		Boolean IsShowDownload = getIntent().getBooleanExtra("showDownload", false);
		// downloadView is looked up in both branches because init uses it either way.
		if (IsShowDownload) {
			downloadView = (ImageView) findViewById(R.id.download);
			downloadView.setVisibility(View.VISIBLE);
		} else {// 本地图片不能下载
			downloadView = (ImageView) findViewById(R.id.download);
			downloadView.setVisibility(View.GONE);
		}
		mSvpPager = (ScrollViewPager) findViewById(R.id.imagebrowser_svp_pager);
		mPtvPage = (TextView) findViewById(R.id.imagebrowser_ptv_page);
	}

	protected void initEvents() {
		mSvpPager.setOnPageChangeListener(this);
	}

	private void init() {
		mType = getIntent().getStringExtra(IMAGE_TYPE);
		if (TYPE_PHOTO.equals(mType)) {
			String path = getIntent().getStringExtra("path");
			List<String> photos = new ArrayList<String>();
			isNeedDownload = getIntent().getBooleanExtra("isNeedDownload", false);
			String[] picName = path.split("/");
			// A path ending in /p/img.jpg gives img.jpg.
			picLocatName = picName[picName.length - 1];
			if (isNeedDownload) {
				new ImageDownloadTask().execute(path, picLocatName);
				L.d("isNeedDownload", "正在加载图片");
				// Until the task finishes, the pager gets a cache path built from the full name;
				// onPostExecute swaps in the path the task actually wrote.
				photos.add(FileUtil.Cache + File.separator + picName[picName.length - 1]);
			} else {
				// For downloaded pictures the button is wired in onPostExecute instead.
				downloadView.setOnClickListener(this);
				photos.add(path);
			}
			mAdapter = new ImageBrowserAdapter(mApplication, photos, mType);
			mSvpPager.setAdapter(mAdapter);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.download:
			// Copies the cache file, whose name is cut before ".jpg", to sdWeiXiao as picLocatName
			// plus ".jpg"; img.jpg gives the source Cache/img.
			String newPath = FileUtil.sdWeiXiao + "/" + picLocatName + ".jpg";
			FileUtil.createNewFile(newPath);
			FileUtil.CopySdcardFile(FileUtil.Cache + File.separator + picLocatName.split(".jpg")[0], newPath);
			T.show(this, "图片已保存到本地," + newPath, Toast.LENGTH_SHORT);
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Finishes with no enter animation and zoom_exit as the exit animation.
		ImageBrowserActivity.this.finish();
		ImageBrowserActivity.this.overridePendingTransition(0, R.anim.zoom_exit);
	}

	/**
	 * Takes the URL and the picture name, and returns the saved cache path or null.
	 */
	class ImageDownloadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String picPath = null;
			try {
				FileUtil.createDirFile(FileUtil.Cache);
				// String.split takes a regex, so the dot matches any character; "img.jpg" gives
				// "img".
				picPath = FileUtil.Cache + File.separator + params[1].split(".jpg")[0];
				FileUtil.createNewFile(picPath);
				if (!downLoadImage(params[0], picPath)) {
					// the empty file would pass for the image here and in the chat next time
					new File(picPath).delete();
					picPath = null;
				}
			} catch (Exception e) {
				// A failure returns null, so onPostExecute shows no picture and no download.
				isNeedDownload = true;
				picPath = null;
				e.printStackTrace();
			}
			return picPath;
		}

		@Override
		protected void onPreExecute() {
			// The page label doubles as the progress text while loading.
			mPtvPage.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mPtvPage.setVisibility(View.GONE);
			if (result == null) {
				T.show(ImageBrowserActivity.this, "图片加载失败", Toast.LENGTH_SHORT);
				return;
			}
			List<String> pics = new ArrayList<String>();
			pics.add(result);
			// A new adapter holding only the downloaded path replaces the placeholder.
			mAdapter = new ImageBrowserAdapter(mApplication, pics, mType);

			mSvpPager.setAdapter(mAdapter);

			mAdapter.notifyDataSetChanged();

			// Wiring the button only now keeps it from copying a file that is not yet written.
			downloadView.setOnClickListener(ImageBrowserActivity.this);
			isNeedDownload = false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// values[0] is the whole percent from downLoadImage, for example 25.
			mPtvPage.setText("加载中：" + values[0] + "%");
		}

		/** Returns whether the picture was saved. */
		private boolean downLoadImage(String url, String fileSavePath) {
			// A new client is made per call and closed in the outer finally.
			final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
			final HttpGet getRequest = new HttpGet(url);

			try {
				HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				// On a non-200 status nothing is written, and the caller deletes the empty file
				// created beforehand.
				if (statusCode != HttpStatus.SC_OK) {
					Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url);
					return false;
				}
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					FileOutputStream fos = null;
					try {
						inputStream = entity.getContent();
						long total = entity.getContentLength();
						fos = new FileOutputStream(fileSavePath);
						// Copies in 1024-byte chunks, counting the bytes written for progress.
						byte[] buf = new byte[1024];
						int length = 0;
						int count = 0;
						while ((length = inputStream.read(buf)) != -1) {
							fos.write(buf, 0, length);
							count += length;
							// The float division keeps small ratios from truncating to 0, so 512
							// of 2048 bytes gives 25. getContentLength returns -1 when the length
							// is unknown, and then no percentage is shown.
							if (total > 0) {
								publishProgress((int) ((float) count / total * 100));
							}
						}
					} finally {
						if (inputStream != null) {
							inputStream.close();
							fos.close();
						}
						// consumeContent releases the rest of the response even when the copy loop
						// throws.
						entity.consumeContent();
					}
					return true;
				}
			} catch (Exception e) {
				// Aborting releases the connection after any failure, including write errors, and
				// the method then returns false.
				getRequest.abort();
				Log.w("ImageDownloader", "Error while retrieving bitmap from " + url + e.toString());
			} finally {
				if (client != null) {
					client.close();
				}
			}
			return false;
		}

	}
}
