package com.brisavel.studiopro;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brisavel.studiopro.model.Haircut;
import com.melrotia.gsontools.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jack.advancedwidgets.AdvancedTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void advancedTextViewTranslatesUpperCasesAndStretchesItsText() {
        ((StudioProApplication) RuntimeEnvironment.getApplication()).setOverrideLanguage("fr");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.enable_translations, "true")
                .addAttribute(R.attr.upper_case, "true")
                .addAttribute(R.attr.stretch_to_fill_width, "true")
                .build();
        AdvancedTextView textView = new AdvancedTextView(activity, attrs);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(textView);
        textView.setText("Back");
        assertEquals("Back", textView.getText().toString());
        textView.setText("BACK");
        assertEquals("RETOUR", textView.getText().toString());
        assertTrue(textView.isAllCaps());

        // the helper reads the parent's size from the previous pass, as a layout's second pass gives it
        for (int pass = 0; pass < 2; pass++) {
            parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        }
        float width = textView.getPaint().measureText("RETOUR");
        assertTrue("text size " + textView.getTextSize(), textView.getTextSize() > 20 && width < 440 && width > 300);
    }

    @Test
    public void gsonUtilsFillsTheGivenObjectAndKeepsAbsentFields() {
        Haircut haircut = new Haircut();
        haircut.setTextureName("wig");
        assertSame(haircut, GsonUtils.populate("{\"Name\":\"Boho\"}", haircut));
        assertEquals("Boho", haircut.getName());
        assertEquals("wig", haircut.getTextureName());
    }
}
