/*
 * Starts a share of the cached JPEG into the Google+ app with an image/jpeg stream intent.
 */
package jack.socialnetworks.social.commands;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.ShareCompat;

import jack.socialnetworks.social.ASocialMediaCommand;

public abstract class GooglePlusCommand extends ASocialMediaCommand {

    @Override
    public void execute(Bitmap bitmap) {
        // Reads the file written by createFileForSharing, so that must run first, as
        // SocialMediaExecutor does; the bitmap argument itself is not used.
        Uri attached = Uri.fromFile(getFileToShare(getContext()));
        Intent shareIntent = ShareCompat.IntentBuilder.from(getContext())
                .setType("image/jpeg")
                .setStream(attached)
                .getIntent().setPackage(getPackageName());

        getContext().startActivity(shareIntent);
    }

    @Override
    public String getPackageName() {
        return "com.google.android.apps.plus";
    }
}
