/*
 * Adds XML-configured extras to a TextView: a font loaded from assets, upper-casing, a pressed
 * text colour, lookup of strings in a translation table supplied by the application, and text
 * sizing that fills the parent's width or height. setup reads the attributes once and records the
 * starting colour. setText is where translation and upper-casing are applied. It also stores the
 * text's bounds at 1 px and clears isMeasured. onMeasure reads both to decide whether to resize
 * and then steps the text size one pixel at a time.
 */
package jack.advancedwidgets;

import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

public class AdvancedHelper {
    private final TextView textView;
    /**
     * originalColor is read once in setup and restored on release. An onClickColor of 0 means no
     * press colour, so a fully transparent colour can never serve as the pressed colour.
     */
    private int originalColor, onClickColor;
    private boolean enableTranslations;
    /**
     * Bounds of the current text measured by setText at a 1 px text size. onMeasure divides the
     * parent width by this width to get a first size estimate.
     */
    private Rect textRect;
    /**
     * Parent size at the last resize. Together with isMeasured, these make onMeasure skip resizing
     * until the parent's size changes or setText clears isMeasured.
     */
    private int previousMeasuredWidth, previousMeasuredHeight;
    private boolean upperCase;
    private TranslationObject translationObject;
    private boolean stretchToFillWidth, stretchToFillHeight, setupComplete, isMeasured;
    /**
     * Upper bound in pixels, applied only by height stretching. It defaults to Integer.MAX_VALUE,
     * so there is no cap unless the attribute is set.
     */
    private int maxFontSize;
    /**
     * Reads false only while setText is inside its own calls to textView.setText.
     */
    private boolean shouldCallHelperSetText = true;

    public AdvancedHelper(TextView textView) {
        this.textView = textView;
    }

    public boolean shouldCallHelperSetText() {
        return shouldCallHelperSetText;
    }

    public void setshouldCallHelperSetText(boolean shouldCallHelperSetText) {
        this.shouldCallHelperSetText = shouldCallHelperSetText;
    }

    /**
     * A named font wins over the default font, and both are loaded from assets. Width stretching
     * forces one unellipsized line, matching onMeasure, which measures the whole text as a single
     * line.
     */
    public void setup(AttributeSet attrs) {
        TypedArray ta = textView.getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.AdvancedParent, 0, 0);
        String chosenFont = ta.getString(R.styleable.AdvancedParent_ttf_name);
        String defaultFont = ta.getString(R.styleable.AdvancedParent_default_font);
        stretchToFillWidth = ta.getBoolean(R.styleable.AdvancedParent_stretch_to_fill_width, false);
        if (stretchToFillWidth) {
            textView.setEllipsize(null);
            textView.setMaxLines(1);
            textView.setSingleLine(true);
        }
        upperCase = ta.getBoolean(R.styleable.AdvancedParent_upper_case, false);
        stretchToFillHeight = ta.getBoolean(R.styleable.AdvancedParent_stretch_to_fill_height, false);

        Typeface font = null;
        if (chosenFont != null && chosenFont.length() > 0) {
            font = Typeface.createFromAsset(textView.getContext().getAssets(), chosenFont);
        } else if (defaultFont != null && defaultFont.length() > 0) {
            font = Typeface.createFromAsset(textView.getContext().getAssets(), defaultFont);
        }
        if (font != null) {
            textView.setTypeface(font);
        }
        // This is the colour in effect at setup. Any colour set later by other code is overwritten
        // by it when a press ends.
        originalColor = textView.getCurrentTextColor();
        onClickColor = ta.getColor(R.styleable.AdvancedParent_color_on_click, 0);
        enableTranslations = ta.getBoolean(R.styleable.AdvancedParent_enable_translations, false);
        maxFontSize = ta.getDimensionPixelSize(R.styleable.AdvancedParent_max_font_size, Integer.MAX_VALUE);
        ta.recycle();

        // With translations on, the application context must implement TranslationObjectAccess, or
        // the cast throws ClassCastException. The current text is then passed back through setText
        // so it gets translated, and an EditText's hint is translated as well.
        if (enableTranslations) {
            translationObject = ((TranslationObjectAccess) textView.getContext().getApplicationContext()).getTranslationObject();
            setText(textView, textView.getText(), getBufferType());
            if (textView instanceof EditText) {
                EditText editTextChild = (EditText) textView;
                CharSequence hint = editTextChild.getHint();
                if (hint != null) {
                    editTextChild.setHint(getTranslationFor(hint.toString()));
                }
            }
        }

        setupComplete = true;
    }

    /**
     * Does nothing for empty text or when neither stretch flag is set. When both flags are set,
     * width stretching wins. The parent is cast to View. With width stretching, textRect must
     * already have been filled by setText.
     */
    public void onMeasure() {
        if (textView.getText().length() != 0) {
            View parent = (View) textView.getParent();
            if (stretchToFillHeight || stretchToFillWidth) {
                // Sizing only runs again when the parent's measured size changes or new text is
                // set. A parent width of 0 means layout has not happened yet, so it is skipped.
                if (!isMeasured || previousMeasuredWidth != parent.getMeasuredWidth() || previousMeasuredHeight != parent.getMeasuredHeight()) {
                    if (parent.getMeasuredWidth() > 0) {
                        previousMeasuredWidth = parent.getMeasuredWidth();
                        previousMeasuredHeight = parent.getMeasuredHeight();
                        isMeasured = true;
                        if (stretchToFillWidth) {
                            // Example: a parent 300 px wide and text 7 px wide at 1 px gives 300 /
                            // 7 = 42 by integer division. The loops below then correct this
                            // against the width minus the parent's padding.
                            float newSize;
                            // Text with no width, such as spaces only, has nothing to stretch.
                            if (textRect.width() == 0) return;
                            newSize = (parent.getMeasuredWidth() / textRect.width());
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                            TextPaint textPaint = textView.getPaint();
                            Rect bounds = new Rect();
                            textPaint.getTextBounds(textView.getText().toString(), 0, textView.getText().length(), bounds);
                            int width = parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
                            // Shrinks one pixel at a time until the text fits. If the size would
                            // drop below 1 px it stops, leaving the last size that was set.
                            if (bounds.width() > width) {
                                while (bounds.width() > width) {
                                    newSize -= 1;
                                    if (newSize < 1) return;
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                                    textPaint = textView.getPaint();
                                    bounds = new Rect();
                                    textPaint.getTextBounds(textView.getText().toString(), 0, textView.getText().length(), bounds);
                                }
                            } else if (bounds.width() < width) {
                                // Grows until the text is wider than the room, then steps back one
                                // pixel, so the final size is the largest that fits.
                                do {
                                    newSize += 1;
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                                    textPaint = textView.getPaint();
                                    bounds = new Rect();
                                    textPaint.getTextBounds(textView.getText().toString(), 0, textView.getText().length(), bounds);
                                } while (bounds.width() <= width);
                                newSize -= 1;
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                            }
                        } else if (stretchToFillHeight) {
                            // Wraps the text at the parent's full measured width, without
                            // subtracting padding, and compares the estimated height with the
                            // parent's measured height.
                            float currentSize = textView.getPaint().getTextSize();
                            int heightOfMultiLineText = getHeightOfMultiLineText(textView.getPaint(), textView.getText().toString(), parent.getMeasuredWidth());
                            if (heightOfMultiLineText > parent.getMeasuredHeight()) {
                                while (heightOfMultiLineText > parent.getMeasuredHeight()) {
                                    currentSize -= (1);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
                                    heightOfMultiLineText = getHeightOfMultiLineText(textView.getPaint(), textView.getText().toString(), parent.getMeasuredWidth());
                                }
                                // After shrinking, the cap is applied once at the end. While
                                // growing, it is checked on each step and ends the search at
                                // maxFontSize.
                                if (textView.getTextSize() > maxFontSize) {
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxFontSize);
                                }
                            } else if (heightOfMultiLineText < parent.getMeasuredHeight()) {
                                do {
                                    currentSize += (1);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
                                    heightOfMultiLineText = getHeightOfMultiLineText(textView.getPaint(), textView.getText().toString(), parent.getMeasuredWidth());
                                    if (textView.getTextSize() > maxFontSize) {
                                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxFontSize);
                                        return;
                                    }
                                } while (heightOfMultiLineText <= parent.getMeasuredHeight());
                                currentSize -= (1);
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * ACTION_DOWN sets the pressed colour and ACTION_UP or ACTION_CANCEL restores the original.
     * Other actions leave the colour unchanged.
     */
    public void onTouchEvent(TextView textView, MotionEvent event) {
        if (onClickColor != 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    textView.setTextColor(onClickColor);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    textView.setTextColor(originalColor);
                    break;
            }
        }
    }

    /**
     * Without a translation object, as when translations are off, the text comes back unchanged.
     */
    public CharSequence getTranslationFor(CharSequence text) {
        if (translationObject != null) {
            return translationObject.getTranslationFor(text.toString());
        }
        return text;
    }

    /**
     * Splits the text greedily by characters with breakText, not at word boundaries. Each line
     * counts as the height of the whole text's bounds, plus a quarter of that as spacing between
     * lines. Example: 3 lines with 20 px bounds give 60 + 2 × 20 × 0.25 = 70. Empty text gives 0
     * lines and a height of 0.
     */
    public int getHeightOfMultiLineText(TextPaint textPaint, String text, int maxWidth) {
        int height = 0;
        int start = 0;
        int lines = 0;
        while (start < text.length()) {
            int charsThatFit = textPaint.breakText(text, start, text.length(), true, maxWidth, null);
            // A character wider than maxWidth still takes a line of its own.
            start += Math.max(1, charsThatFit);
            lines++;
        }
        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        double lineSpace = .25;
        double linespaceHeight = (Math.max(0, (lines - 1) * textBounds.height()) * lineSpace);
        height = (int) Math.floor((textBounds.height() * lines) + linespaceHeight);

        return height;
    }

    /**
     * Supplies the translation table. Subclasses override the ignore flags so that lookup skips
     * spaces, newlines or case; all three are off by default.
     */
    public abstract static class TranslationObject {

        public abstract Map<String, String> getTranslations();

        public boolean ignoreNewLines() {
            return false;
        }

        public boolean ignoreCase() {
            return false;
        }

        public boolean ignoreSpaces() {
            return false;
        }

        /**
         * Null or empty text is returned as is. The lookup key is normalized by the enabled flags,
         * with lower-casing in the default locale, so map keys must be stored in that normalized
         * form. When nothing matches, the unnormalized text is returned. Example: with ignoreCase
         * and ignoreSpaces, "Sign In" is looked up as "signin".
         */
        public String getTranslationFor(String text) {
            String translation;

            if (text == null || text.length() == 0) {
                translation = text;
            } else {
                translation = String.valueOf(text);

                if (ignoreSpaces())
                    text = text.replace(" ", "");
                if (ignoreNewLines())
                    text = text.replace("\n", "");
                if (ignoreCase())
                    text = text.toLowerCase();

                String transl = getTranslations().get(text);
                if (transl != null) {
                    translation = transl;
                }

            }
            return translation;
        }

    }

    /**
     * Must be implemented by the application context, because setup casts that context to this
     * type.
     */
    public interface TranslationObjectAccess {
        public TranslationObject getTranslationObject();
    }

    /**
     * Only NORMAL text is translated and upper-cased. EDITABLE and SPANNABLE text is set
     * untranslated. Clearing isMeasured makes the next onMeasure resize for the new text.
     */
    public void setText(TextView textView, CharSequence text, TextView.BufferType type) {
        isMeasured = false;
        // The flag stays false while textView.setText runs. If that call throws, the flag is not
        // set back to true.
        setshouldCallHelperSetText(false);

        if (type == TextView.BufferType.NORMAL) {
            textView.setText(getTranslationFor(text));
            if (upperCase) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    this.textView.setAllCaps(true);
                } else {
                    this.textView.setTransformationMethod(AllCapsTransformationMethodCompat.getInstance());
                }
            }
        } else {
            textView.setText(text, type);
        }

        // Setting the paint to 1 px makes textRect a per-pixel width that onMeasure scales.
        // onMeasure then sets the real size.
        if (stretchToFillWidth) {
            TextPaint textPaint = textView.getPaint();
            textPaint.setTextSize(1);
            textRect = new Rect();
            textPaint.getTextBounds(textView.getText().toString(), 0, textView.getText().length(), textRect);
        }
        setshouldCallHelperSetText(true);
    }

    /**
     * Editable is tested first because every Editable is also a Spannable.
     */
    public TextView.BufferType getBufferType() {
        CharSequence text = textView.getText();
        return text instanceof Editable
                ? TextView.BufferType.EDITABLE
                : text instanceof Spannable ? TextView.BufferType.SPANNABLE : TextView.BufferType.NORMAL;
    }

    public boolean hasBeenSetup() {
        return setupComplete;
    }

    /**
     * Upper-cases text in the locale of the view's configuration and is used where setAllCaps is
     * unavailable. Null or empty text passes through unchanged.
     */
    public static class AllCapsTransformationMethodCompat implements TransformationMethod {
        private static AllCapsTransformationMethodCompat sInstance;

        /**
         * Creates the single shared instance on first use.
         */
        static AllCapsTransformationMethodCompat getInstance() {
            if (sInstance == null) {
                sInstance = new AllCapsTransformationMethodCompat();
            }
            return sInstance;
        }

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return !TextUtils.isEmpty(source) ? source.toString().toUpperCase(view.getContext().getResources().getConfiguration().locale) : source;
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        }
    }

}
