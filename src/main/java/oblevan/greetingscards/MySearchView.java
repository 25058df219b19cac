/*
 * SearchView that takes over the Back key before the soft keyboard handles it. When Back is
 * released it tries to hide the keyboard. If no keyboard was hidden, it forwards Back to the host
 * activity. Both constructors cast the context to Activity, so the view must be inflated or built
 * with an Activity context, or a ClassCastException is thrown.
 */
package oblevan.greetingscards;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;

public class MySearchView extends SearchView {
    public MySearchView(Context context) {
        super(context);
        searchContext = (Activity) context;
    }

    public MySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchContext = (Activity) context;
    }

    private Activity searchContext;
    public Boolean isActive;

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            InputMethodManager imm = (InputMethodManager) searchContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            Boolean closeSearchView=false;
            try {
                // getCurrentFocus() can be null; the catch then leaves closeSearchView false, so
                // Back goes to the activity.
                closeSearchView = imm.hideSoftInputFromWindow(searchContext.getCurrentFocus().getWindowToken(), 0);
            } catch (NullPointerException npe) {
                //Current focus is most likely null
            }
            if (!closeSearchView) searchContext.onBackPressed();
        }
        // The event is always passed on to SearchView as well, even after the keyboard was hidden
        // or Back was forwarded.
        return super.dispatchKeyEventPreIme(event);
    }
}
