/*
 * Push-to-talk button that records AMR audio from the microphone while it is held. ACTION_DOWN
 * runs startRecording, and a move above the top edge marks the take as cancelled. ACTION_UP or
 * ACTION_CANCEL runs finishRecording, which stops the recorder, deletes the file when it is not
 * sent, and otherwise hands the path and rounded seconds to the listener. mRecording ties the two
 * ends together so each take is finished once.
 */
package com.selrelio.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.lordevex.wx.utils.FileUtil;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.T;

import java.io.File;

/**
 * 按住说话的按钮：按下开始用MediaRecorder录成AMR文件（存在FileUtil.RECORD_ROOT_PATH下），
 * 松开结束并回调文件路径和秒数；手指上滑出按钮后松开则取消；不足1秒不发送；
 * 录音失败时回调的路径为null。
 */
public class RecordButton extends Button {

	public interface OnFinishedRecordListener {
		void onFinishedRecord(String audioPath, int voiceTime);
	}

	/** 最短录音时间（毫秒） */
	private static final int MIN_RECORD_TIME = 1000;

	private OnFinishedRecordListener mListener;
	private MediaRecorder mRecorder;
	private String mPath;
	private long mStartTime;
	private CharSequence mNormalText;
	private boolean mCancel;
	private boolean mRecording = false;

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The base class still gets every event, so pressed state and drawing follow the finger.
		super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startRecording();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mRecording) {
				// 手指移到按钮上方即为取消
				mCancel = event.getY() < 0;
				setText(mCancel ? "松开手指，取消发送" : "松开 结束");
			}
			break;
		case MotionEvent.ACTION_UP:
			finishRecording(!mCancel);
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel from the system never sends, even if the finger was still on the button.
			finishRecording(false);
			break;
		}
		// Returning true keeps MOVE and UP events coming to this view.
		return true;
	}

	private void startRecording() {
		mNormalText = getText();
		mCancel = false;
		mRecording = true;
		// The file name is the start time in milliseconds, so each take gets its own file.
		mPath = FileUtil.RECORD_ROOT_PATH + "/" + System.currentTimeMillis() + ".amr";
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mPath);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			L.e("record", "start failed: " + e);
			mRecorder.release();
			mRecorder = null;
		}
		mStartTime = System.currentTimeMillis();
		setText("松开 结束");
	}

	private void finishRecording(boolean send) {
		// Guards against finishing twice, for example an UP followed by a CANCEL.
		if (!mRecording) {
			return;
		}
		mRecording = false;
		setText(mNormalText);
		long time = System.currentTimeMillis() - mStartTime;
		// ok is false when the start failed or when stop threw.
		boolean ok = mRecorder != null;
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// 没录到任何声音时stop会抛出异常
				L.e("record", "stop failed: " + e);
				ok = false;
			}
			mRecorder.release();
			mRecorder = null;
		}
		if (!send) {
			new File(mPath).delete();
			return;
		}
		// A take under 1000 ms is dropped with a toast, but only when recording worked; failed
		// takes fall through to the null-path callback.
		if (ok && time < MIN_RECORD_TIME) {
			new File(mPath).delete();
			T.showShort(getContext(), "录音时间太短");
			return;
		}
		if (mListener != null) {
			if (ok) {
				// Seconds are rounded: 1499 ms gives 1 and 2500 ms gives 3.
				mListener.onFinishedRecord(mPath, (int) Math.round(time / 1000.0));
			} else {
				new File(mPath).delete();
				mListener.onFinishedRecord(null, 0);
			}
		}
	}
}
