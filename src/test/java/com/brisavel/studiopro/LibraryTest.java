/*
 * Robolectric tests for two library pieces: AdvancedTextView and GsonUtils.populate. The
 * AdvancedTextView tests cover translation, upper case, and stretching the text size to fill the
 * parent's width or height. Each view is put in a FrameLayout, and the layout is measured with
 * exact specs before the text size is read. The stretch tests also cover padding, blank text, and
 * a parent narrower than one letter, which runs on a separate thread under a time limit. The
 * GsonUtils tests show that populate fills the object it is given, keeps fields absent from the
 * JSON, and handles nesting of the same type through Node.
 */
package com.brisavel.studiopro;

import android.app.Activity;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brisavel.studiopro.model.Haircut;
import com.google.gson.GsonBuilder;
import com.melrotia.gsontools.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jack.advancedwidgets.AdvancedTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void advancedTextViewTranslatesUpperCasesAndStretchesItsText() {
        ((StudioProApplication) RuntimeEnvironment.getApplication()).setOverrideLanguage("fr");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This attribute set turns on all three features at once: translation, upper case and
        // stretching to the parent's width.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.enable_translations, "true")
                .addAttribute(R.attr.upper_case, "true")
                .addAttribute(R.attr.stretch_to_fill_width, "true")
                .build();
        AdvancedTextView textView = new AdvancedTextView(activity, attrs);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(textView);
        textView.setText("Back");
        // Mixed-case "Back" stays as it is while "BACK" is translated, so the lookup is made on
        // the exact text.
        assertEquals("Back", textView.getText().toString());
        textView.setText("BACK");
        assertEquals("RETOUR", textView.getText().toString());
        assertTrue(textView.isAllCaps());

        // the helper reads the parent's size from the previous pass, as a layout's second pass gives it
        for (int pass = 0; pass < 2; pass++) {
            parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        }
        float width = textView.getPaint().measureText("RETOUR");
        // In a 400 px parent the text must end up between 300 and 440 px wide, at a size above 20.
        assertTrue("text size " + textView.getTextSize(), textView.getTextSize() > 20 && width < 440 && width > 300);

        // new text in the same parent is sized again
        float size = textView.getTextSize();
        textView.setText("BACK");
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // Setting the same text again in an unchanged parent must give exactly the same size.
        assertEquals(size, textView.getTextSize(), 0f);
    }

    private static AdvancedTextView stretched(Activity activity, FrameLayout parent, int stretch, String text) {
        // The attribute set carries only the one stretch attribute; translation and upper case
        // stay off.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(stretch, "true").build();
        AdvancedTextView textView = new AdvancedTextView(activity, attrs);
        parent.addView(textView);
        textView.setText(text);
        return textView;
    }

    private static void measure(FrameLayout parent, int width, int height) {
        for (int pass = 0; pass < 2; pass++) {
            parent.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        }
    }

    @Test
    public void stretchedTextKeepsInsideThePaddingAndCopesWithBlankOrNarrowSpace() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout padded = new FrameLayout(activity);
        // Padding of 150 px on each side of the 400 px parent leaves 100 px for the text, which is
        // the limit checked below.
        padded.setPadding(150, 0, 150, 0);
        AdvancedTextView wide = stretched(activity, padded, R.attr.stretch_to_fill_width, "STUDIO/PRO");
        measure(padded, 400, 100);
        Rect bounds = new Rect();
        wide.getPaint().getTextBounds("STUDIO/PRO", 0, 10, bounds);
        // The glyph bounds must fit the 100 px left between the paddings and fill more than 80 px
        // of it.
        assertTrue("text " + bounds.width() + " px wide", bounds.width() <= 100 && bounds.width() > 80);

        FrameLayout blank = new FrameLayout(activity);
        // Text of spaces only has no width to stretch, and measuring it must still end without an
        // exception.
        stretched(activity, blank, R.attr.stretch_to_fill_width, "   ");
        measure(blank, 400, 100);

        // one letter wider than its parent: measuring still ends
        FrameLayout narrow = new FrameLayout(activity);
        AdvancedTextView tall = stretched(activity, narrow, R.attr.stretch_to_fill_height, "W");
        // Measuring runs on a daemon thread so that an endless loop cannot hang the test or keep
        // the JVM alive. join waits at most 10 s.
        Thread measuring = new Thread(() -> measure(narrow, 5, 400));
        measuring.setDaemon(true);
        measuring.start();
        measuring.join(10000);
        assertFalse("measuring never ends", measuring.isAlive());
        // The parent is only 5 px wide, so a size above 5 shows that the height stretch is not
        // held back by the width.
        assertTrue(tall.getTextSize() > 5);
    }

    /** A JSON type that holds one of its own kind. */
    static class Node {
        String name;
        Node next;
    }

    @Test
    public void gsonUtilsFillsTheGivenObjectAndKeepsAbsentFields() {
        Haircut haircut = new Haircut();
        haircut.setTextureName("wig");
        // populate returns the very instance it was given. The texture name, absent from the JSON,
        // keeps its earlier value.
        assertSame(haircut, GsonUtils.populate("{\"Name\":\"Boho\"}", haircut));
        assertEquals("Boho", haircut.getName());
        assertEquals("wig", haircut.getTextureName());

        // a nested object of the same class is a new one, and the caller's builder stays as given
        Node top = GsonUtils.populate("{\"name\":\"a\",\"next\":{\"name\":\"b\"}}", new Node());
        assertEquals("a", top.name);
        assertEquals("b", top.next.name);
        GsonBuilder builder = new GsonBuilder();
        Node filled = GsonUtils.populate(builder, "{\"name\":\"c\"}", new Node());
        // The builder can still create a working Gson after populate has used it, and that parse
        // gives a new object.
        assertNotSame(filled, builder.create().fromJson("{\"name\":\"d\"}", Node.class));
        assertEquals("c", filled.name);
    }
}
