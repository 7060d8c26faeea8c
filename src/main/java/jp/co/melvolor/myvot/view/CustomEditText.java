/*
 * Reports a back key release that arrives before the input method handles it to one optional
 * listener, then passes the key on to the normal handling.
 */
package jp.co.melvolor.myvot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText
 * IME表示中のバックキー押下をリスナーへ通知する
 */
public class CustomEditText extends AppCompatEditText {

    private OnBackPressedListener mListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release half of the press fires, so one press gives one callback; with no
        // listener set, nothing is called.
        if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mListener != null) {
            mListener.onBackPressed();
        }
        // The key is still handed to the parent, so the listener is only told about the press and
        // cannot consume it.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        mListener = listener;
    }

    public interface OnBackPressedListener {
        void onBackPressed();
    }
}
