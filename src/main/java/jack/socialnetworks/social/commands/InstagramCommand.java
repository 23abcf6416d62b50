/*
 * Starts an ACTION_SEND of the JPEG file that getFileToShare gives for the context, aimed at the
 * single package that getPackageName returns.
 */
package jack.socialnetworks.social.commands;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import jack.socialnetworks.social.ASocialMediaCommand;

/**
 * Sends the JPEG file written by the executor to the Instagram app.
 */
public abstract class InstagramCommand extends ASocialMediaCommand {

    @Override
    public void execute(Bitmap bitmap) {
        Uri attached = Uri.fromFile(getFileToShare(getContext()));
        Intent shareIntent = new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, attached)
                .setPackage(getPackageName());

        getContext().startActivity(shareIntent);
    }

    @Override
    public String getPackageName() {
        return "com.instagram.android";
    }
}
