// Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare (outside code, not served by any
// registry). No sharing service is here, so show() hands the title, text and link (and the picture,
// when its file exists) to Android's own share chooser (Intent.ACTION_SEND).
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class OnekeyShare {
	private String notificationTitle;
	private String title;
	private String text;
	private String imagePath;
	private String url;

	/** Icon and title of the sharing notice; here the title heads the chooser. */
	public void setNotification(int icon, String title) {
		// The icon is ignored here; ShareSDK shows icon and title in a notice while a share runs.
		this.notificationTitle = title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void show(Context context) {
		StringBuilder body = new StringBuilder();
		if (text != null) {
			body.append(text);
		}
		if (url != null) {
			if (body.length() > 0) {
				body.append(' ');
			}
			body.append(url);
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		if (title != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		send.putExtra(Intent.EXTRA_TEXT, body.toString());
		if (imagePath != null && new File(imagePath).isFile()) {
			Intent withImage = new Intent(send);
			withImage.setType("image/*");
			withImage.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
			try {
				context.startActivity(chooser(context, withImage));
				return;
			} catch (RuntimeException e) {
				// a file:// picture may not leave the app on newer systems: share the text alone
			}
		}
		context.startActivity(chooser(context, send));
	}

	private Intent chooser(Context context, Intent send) {
		Intent chooser = Intent.createChooser(send, notificationTitle != null ? notificationTitle : title);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return chooser;
	}
}
