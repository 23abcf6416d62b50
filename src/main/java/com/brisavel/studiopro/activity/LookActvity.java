/*
 * Shows one haircut's details: its name, a video thumbnail when a video exists, and a button that
 * opens the photobooth for the same haircut. The haircut arrives as a Serializable intent extra
 * under the HAIRCUT key, set by start and read back in onCreate. The same object is exposed to
 * LookBookPagerFragment through its interface.
 */
package com.brisavel.studiopro.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisavel.studiopro.R;
import com.brisavel.studiopro.fragment.LookBookPagerFragment;
import com.brisavel.studiopro.model.Haircut;

public class LookActvity extends BaseActivity implements LookBookPagerFragment.LookBookPagerFragmentInterface {

    public static void start(Context context, Haircut haircut) {
        context.startActivity(new Intent(context, LookActvity.class).putExtra(HAIRCUT, haircut));
    }

    private View tryButt;
    private Haircut haircut;
    private TextView title;
    private boolean hasVideo;
    private ImageView videoThumbnail;
    /**
     * Key shared by start and onCreate. Both must use it for the extra to be found.
     */
    private static final String HAIRCUT = "HAIRCUT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is read before setContentView. A missing extra leaves haircut null, and the
        // title lookup just below would then fail.
        haircut = (Haircut) getIntent().getSerializableExtra(HAIRCUT);
        setContentView(R.layout.look_description);
        tryButt = findViewById(R.id.try_the_look);
        title = findViewById(R.id.title);
        title.setText(haircut.getTvHaircutName());
        // A video counts as present if there is a non-empty share link, or else a local video
        // name.
        hasVideo = (haircut.getShareVideoLink() != null && !haircut.getShareVideoLink().isEmpty()) || haircut.getVideoName() != null;
        if (hasVideo) {
            findViewById(R.id.has_video).setVisibility(View.VISIBLE);
            videoThumbnail = findViewById(R.id.video_thumb);
            videoThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A non-null share link always wins over a local video. The raw resource URI
                    // uses the lowercased video name, so "Bob" plays raw/bob.
                    if (haircut.getShareVideoLink() != null) // serverVideo
                        VideoActivity.start(LookActvity.this, Uri.parse(haircut.getShareVideoLink()));
                    else // local video
                        VideoActivity.start(LookActvity.this, Uri.parse("android.resource://" + getPackageName() + "/raw/" + haircut.getVideoName().toLowerCase()));
                }
            });
            // The thumbnail is found by name at runtime. For example, videoImage "Bob_Thumb" looks
            // up drawable/bob_thumb. If no drawable has that name, getIdentifier returns 0.
            String resourceName = "drawable/" + haircut.getVideoImage().toLowerCase();
            int videoThumbId = getResources().getIdentifier(resourceName, null, getPackageName());
            videoThumbnail.setImageResource(videoThumbId);
        } else {
            findViewById(R.id.no_video).setVisibility(View.VISIBLE);
        }
        tryButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoboothActivity.start(LookActvity.this, haircut);
            }
        });
    }

    @Override
    public void decorateActionBar() {
        getActionBarDecorator()
                .hideAll()
                .showLeftArrow()
                .showTitle()
                .showBasket(this);
    }

    @Override
    public Haircut getHaircut() {
        return haircut;
    }
}
