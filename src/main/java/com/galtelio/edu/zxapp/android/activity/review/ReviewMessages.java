/*
 * Holds fixed prompt texts for review corrections: correction reasons looked up by index, rejudge
 * hints by status, and short status labels by status, all filled once in the constructor.
 */
package com.galtelio.edu.zxapp.android.activity.review;

import java.util.HashMap;
import java.util.Map;

/**
 * 批卷纠错、重判相关提示文字
 *
 */
public final class ReviewMessages {
  // 纠错原因
  private final String[] messages = new String[] {"", "批卷不正确", "批卷正确,但对应知识点不正确", "没有正确显示我的笔迹", "其他"};
  // 重判状态对应的提示
  private final Map<String, String> rejudgeMessages = new HashMap<String, String>();
  private final Map<String, String> statusTexts = new HashMap<String , String>();

  public ReviewMessages() {
    rejudgeMessages.put("wait_affirm", "客服正在飞速确认中，请稍候……");
    rejudgeMessages.put("rejudging", "正在人工校对、修正问题，请稍候……");
    rejudgeMessages.put("rejudged", "正在人工校对、修正问题，请稍候……");

    statusTexts.put("wait_affirm", "确认中");
    statusTexts.put("rejudging", "重判中");
    statusTexts.put("rejudged", "已重判");
    statusTexts.put("finish", "已结束");
    statusTexts.put("paying", "正在发红包");
    statusTexts.put("paid", "红包已发送");
  }
  
  public String getMessageByIndex(int i , String defaultMessage) {
    // Only the upper bound is checked, so i must not be negative; 5 returns defaultMessage, and 0
    // returns the empty string.
    return i < messages.length ? messages[i] : defaultMessage;
  }

  public String getMessageOrDefault(String status, String defaultMessage) {
    // Statuses without a hint, such as "finish" or "paid", get defaultMessage.
    return rejudgeMessages.containsKey(status) ? rejudgeMessages.get(status) : defaultMessage;
  }

  public String getStatusText(String status) {
    // Returns null for any status not in the table.
    return statusTexts.get(status);
  }


}
