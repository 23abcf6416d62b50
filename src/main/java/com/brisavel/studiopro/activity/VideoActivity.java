/*
 * Plays one video, given as a Uri in the launching intent, with media controls and a top bar that
 * appears and disappears together with those controls. start puts the Uri into an extra. onCreate
 * reads it back, wires the views, and hands the Uri to the VideoView with this activity as the
 * prepared listener. The progress view stays visible until onPrepared hides it and starts
 * playback. The media controller is attached from a layout listener, so it exists only once the
 * VideoView has been laid out.
 */
package com.brisavel.studiopro.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brisavel.studiopro.R;

public class VideoActivity extends BaseActivity
        implements MediaPlayer.OnPreparedListener {
    /**
     * The key under which start stores the Uri and onCreate reads it back, so both sides must use
     * this same constant.
     */
    private static final String URI_KEY = "URI_KEY";

    public static void start(final Context context, final Uri uri) {
        context.startActivity(new Intent(context, VideoActivity.class).putExtra(URI_KEY, uri));
    }

    private Uri uri;

    private View progress;
    private VideoView video;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);

        // Read as a Parcelable because start stored the Uri through the Parcelable overload of
        // putExtra.
        uri = getIntent().getParcelableExtra(URI_KEY);

        progress = findViewById(R.id.progress);
        video = findViewById(R.id.video);

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Goes to BaseActivity's back handling, so the Done button acts like the system
                // back action.
                VideoActivity.super.onBackPressed();
            }
        });

        video.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(
                            final View v,
                            final int left,
                            final int top,
                            final int right,
                            final int bottom,
                            final int oldLeft,
                            final int oldTop,
                            final int oldRight,
                            final int oldBottom) {
                        // Runs on every layout change of the VideoView and builds a new controller
                        // each time; setMediaController then replaces the previous one with it.
                        final MediaController mc = new MediaController(VideoActivity.this) {
                            @Override
                            public void show() {
                                // show and hide are overridden so the activity's top bar follows
                                // the controller; INVISIBLE keeps the bar's layout space, so
                                // nothing shifts when it hides.
                                super.show();
                                VideoActivity.this.findViewById(R.id.top_bar).setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void hide() {
                                super.hide();
                                VideoActivity.this.findViewById(R.id.top_bar).setVisibility(View.INVISIBLE);
                            }
                        };
                        mc.setBackgroundColor(Color.parseColor("#B53C3F41"));
                        // The anchor places the controls over the video, and setMediaPlayer points
                        // the buttons at the VideoView, which acts as the player control.
                        mc.setAnchorView(video);
                        mc.setMediaPlayer(video);
                        video.setMediaController(mc);
                    }
                });

        video.setOnPreparedListener(this);
        // Setting the URI starts preparation, so the prepared listener is registered on the line
        // before to catch the callback.
        video.setVideoURI(uri);
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // The loading indicator is hidden only once the media is ready, and playback then begins
        // without user input.
        progress.setVisibility(View.INVISIBLE);
        mediaPlayer.start();
    }
}
