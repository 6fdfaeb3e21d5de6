/*
 * An EditText that rejects multi-character insertions containing characters outside an allowed set
 * of code units. A TextWatcher snapshots the text before each change, checks the inserted part
 * afterwards, and on a hit shows a toast and puts the snapshot back. The restoring flag keeps that
 * put-back from being snapshotted or checked by the same watcher.
 */
package com.galtelio.edu.zxapp.android.controls;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.galtelio.edu.zxapp.util.AppLogger;

public class DisableEmojiEditText extends EditText {
    private int cursorPosition ;
    /**
     * Set just before the put-back and cleared by the onTextChanged call that the put-back
     * triggers.
     */
    private boolean restoring ;
    private String previousText ;

    private Context context;
    public DisableEmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        addEmojiFilter() ;
    }

    public DisableEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        addEmojiFilter() ;
    }

    public DisableEmojiEditText(Context context){
        super(context);
        this.context=context;
        addEmojiFilter() ;
    }

    private void addEmojiFilter(){
        this.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Skipped during the put-back so the snapshot still holds the text from before the
                // rejected insert.
                if (!restoring) {
                    cursorPosition = DisableEmojiEditText.this.getSelectionEnd() ;
                    previousText = s.toString() ;
                }
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!restoring) {
                	try{
	                    // The inserted text is read from start, where the change was made. A
	                    // one-char insertion is never checked, while a character above U+FFFF
	                    // arrives as two chars.
	                    if(count >= 2 && containsEmoji(s.subSequence(start, start+count).toString()) ){
	                        restoring = true ;
	                        AlertHelper.showShortToast(context,"暂不支持输入表情符号");
	                        // setText fires this watcher again: beforeTextChanged skips the
	                        // snapshot and onTextChanged clears restoring without checking.
	                        DisableEmojiEditText.this.setText(previousText);
	                        CharSequence text = DisableEmojiEditText.this.getText() ;
	                        if (text instanceof Spannable) {
	                            Spannable spanText = (Spannable)text ;
	                            // The cursor goes to the end of the restored text, not to its old
	                            // place.
	                            Selection.setSelection(spanText, text.length());
	                        }
	                    }
                	} catch(Exception e){
                		// Errors are only logged, and the text is left as it stands.
                		AppLogger.error("err", e);
                	}
                }else{
                    restoring = false ;
                }
            }
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 判断是否有特殊字符
     * @param source
     * @return true 包含表情符号 ，false 不包含
     */
    public static boolean containsEmoji(String source) {

        // Returns on the first disallowed char; an empty string gives false.
        int len = source.length();

        for (int i = 0; i < len; i++) {

            char codePoint = source.charAt(i);

            if (!isValidChar(codePoint)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isValidChar(char codePoint) {
        // Allows NUL, tab, line feed, carriage return and the Basic Multilingual Plane except the
        // surrogate range 0xD800-0xDFFF and 0xFFFE-0xFFFF; a char holds at most 0xFFFF, so each
        // half of a surrogate pair fails every range and makes containsEmoji true.
        return (codePoint == 0x0) ||
                (codePoint == 0x9) ||
                (codePoint == 0xA) ||
                (codePoint == 0xD) ||
                ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
                ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }

}
