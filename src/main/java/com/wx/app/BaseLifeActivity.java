package com.wx.app;

import com.lordevex.wx.main.activiy.BaseActivity;

/**
 * 普通界面的基类：即 BaseActivity（登记到 ActivityManage，并把 onResume/onPause 告诉 BaseActivity.mListeners）
 */
public class BaseLifeActivity extends BaseActivity {
}
