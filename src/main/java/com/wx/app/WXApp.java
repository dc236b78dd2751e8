/*
 * Application subclass that exposes itself through a static getter and, on first request, builds
 * an ordered map from bracketed face names to drawable ids.
 */
package com.wx.app;

import android.app.Application;

import java.util.LinkedHashMap;

/**
 * 程序的 Application：保存自身实例和表情表
 */
public class WXApp extends Application {

	/**
	 * 每页表情的个数（每页第 NUM 格是删除键）
	 */
	public static final int NUM = 20;

	/**
	 * 表情文字，依次对应 R.drawable.f000 .. f119，共六页
	 */
	private static final String[] FACE_NAMES = {
			"微笑", "撇嘴", "色", "发呆", "得意", "流泪", "害羞", "闭嘴", "睡", "大哭",
			"尴尬", "发怒", "调皮", "呲牙", "惊讶", "难过", "酷", "冷汗", "抓狂", "吐",
			"偷笑", "可爱", "白眼", "傲慢", "饥饿", "困", "惊恐", "流汗", "憨笑", "大兵",
			"奋斗", "咒骂", "疑问", "嘘", "晕", "折磨", "衰", "骷髅", "敲打", "再见",
			"擦汗", "抠鼻", "鼓掌", "糗大了", "坏笑", "左哼哼", "右哼哼", "哈欠", "鄙视", "委屈",
			"快哭了", "阴险", "亲亲", "吓", "可怜", "菜刀", "西瓜", "啤酒", "篮球", "乒乓",
			"咖啡", "饭", "猪头", "玫瑰", "凋谢", "示爱", "爱心", "心碎", "蛋糕", "闪电",
			"炸弹", "刀", "足球", "瓢虫", "便便", "月亮", "太阳", "礼物", "拥抱", "强",
			"弱", "握手", "胜利", "抱拳", "勾引", "拳头", "差劲", "爱你", "NO", "OK",
			"爱情", "飞吻", "跳跳", "发抖", "怄火", "转圈", "磕头", "回头", "跳绳", "挥手",
			"激动", "街舞", "献吻", "左太极", "右太极", "书本", "铅笔", "黑板", "考试", "满分",
			"加油", "上课", "下课", "铃铛", "校车", "毕业", "奖杯", "红包", "灯泡", "闹钟" };

	private static WXApp mApplication;

	private LinkedHashMap<String, Integer> mFaceMap;

	/**
	 * Returns null until onCreate has run.
	 */
	public static synchronized WXApp getInstance() {
		return mApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
	}

	/**
	 * 表情文字（如 "[微笑]"）到表情图片资源的对照表，按页序排列
	 */
	public synchronized LinkedHashMap<String, Integer> getFaceMap() {
		// Built once and reused; the method is synchronized so two first callers cannot both fill
		// it.
		if (mFaceMap == null) {
			mFaceMap = new LinkedHashMap<String, Integer>();
			for (int i = 0; i < FACE_NAMES.length; i++) {
				// Index i maps to a resource named with three digits, so i = 7 looks up f007;
				// getIdentifier returns 0 when no such drawable exists.
				int id = getResources().getIdentifier(String.format("f%03d", i),
						"drawable", getPackageName());
				// LinkedHashMap keeps the array order, so the 120 names fill six pages of NUM
				// faces.
				mFaceMap.put("[" + FACE_NAMES[i] + "]", id);
			}
		}
		return mFaceMap;
	}
}
