/*
 * A TextView that hands its attribute setup, its measuring, its touches and its text changes to an
 * AdvancedHelper created right after the TextView constructor has run.
 */
package jack.advancedwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * @brief TextView whose text is translated, upper-cased and stretched by AdvancedHelper
 */
public class AdvancedTextView extends TextView {
    private AdvancedHelper helper;

    public AdvancedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The helper exists only after super returns, so any setText the TextView constructor
        // makes goes straight to super.setText.
        helper = new AdvancedHelper(this);
        helper.setup(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after the TextView has measured itself, so the helper sees the measured size.
        helper.onMeasure();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        helper.onTouchEvent(this, event);
        return super.onTouchEvent(event);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's constructor sets the text before the helper exists
        if (helper != null && helper.hasBeenSetup() && helper.shouldCallHelperSetText()) {
            helper.setText(this, text, type);
        } else {
            super.setText(text, type);
        }
    }
}
