/*
 * Shows a web page whose URL arrives as a string extra, with a progress bar that fills while the
 * page loads and slides away when loading completes. onCreate reads the URL and sets the WebView
 * up for JavaScript, DOM storage and wide-viewport layout. It then calls setupWebViewClient and
 * after that the final loadUrl, so a subclass can install its own client before the first load.
 * The one-argument loadUrl loads into the stored WebView, which is set only once onCreate has run.
 */
package com.brisavel.studiopro.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brisavel.studiopro.R;

public class WebActivity extends BaseActivity {
	public static void start(final Context context, final String url) {
		context.startActivity(new Intent(context, WebActivity.class).putExtra(URI_KEY, url));
	}

	/**
	 * Subclasses can rewrite this extra on the intent before calling onCreate here, and that
	 * changes the page that gets loaded.
	 */
	public static final String URI_KEY = "URI";

	private ProgressBar prog;
	private WebView webView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String url = getIntent().getStringExtra(URI_KEY);
		setContentView(R.layout.web);

		prog = findViewById(R.id.prog);
		// Progress callbacks report values from 0 to 100, so the bar's maximum matches them
		// without any scaling.
		prog.setMax(100);

		webView = findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                prog.setProgress(newProgress);
                // Only the exact value 100 starts the slide-out. The bar moves up by its own
                // height, so a 12 px bar ends at -12, and GONE then drops it from the layout.
                if (newProgress == 100) {
                    // slide the progress bar out of view once loading completes
                    prog.animate()
                            .translationY(-prog.getHeight())
                            .setDuration(750)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(final Animator animation) {
                                    super.onAnimationEnd(animation);
                                    prog.setVisibility(View.GONE);
                                }
                            });

                }
            }
        });

		// This hook can be overridden. The default plain WebViewClient keeps clicked links loading
		// inside this WebView instead of handing them to another app.
		setupWebViewClient(webView);

		loadUrl(webView, url);
	}

    public void setupWebViewClient(final WebView webView) {
        webView.setWebViewClient(new WebViewClient());
    }

    /**
     * Declared final so subclasses cannot change how the first load happens. They can only change
     * the URL in the intent or the client.
     */
    public final void loadUrl(final WebView webView, final String url) {
        webView.loadUrl(url);
    }

	/**
	 * Uses the webView field, which onCreate assigns, so this works only after onCreate.
	 */
	public void loadUrl(final String url) {
		webView.loadUrl(url);
	}


	@Override
	public void decorateActionBar() {
		super.decorateActionBar();
		// Limits the action bar to a back arrow and a title.
		getActionBarDecorator().hideAll().showLeftArrow().showTitle();
	}
}
