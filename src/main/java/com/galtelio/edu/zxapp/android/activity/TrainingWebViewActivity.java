/*
 * Opens the training page for the signed-in student; the base class loads this URL, built from the
 * student id, with the access token added.
 */
package com.galtelio.edu.zxapp.android.activity;

import com.galtelio.edu.zxapp.util.UserSession;

/**
 * 专项训练h5页面
 */
public class TrainingWebViewActivity extends WebViewActivity {

    @Override
    protected String getPageUrl() {
        return "http://test.www.learning.example/phone.html#/training/stu/" + UserSession.getLoginInfo().getStudentId();
    }

    @Override
    protected String getPageTitle() {
        return "专项训练";
    }
}
