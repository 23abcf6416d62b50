package jack.socialnetworks.social.commands;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import jack.socialnetworks.social.ASocialMediaCommand;

/**
 * Offers the JPEG file written by the executor to every app that takes an image, through the
 * system chooser.
 */
public abstract class GenericShareCommand extends ASocialMediaCommand {

    @Override
    public void execute(Bitmap bitmap) {
        Intent shareIntent = getImageIntent()
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getFileToShare(getContext())));

        getContext().startActivity(Intent.createChooser(shareIntent, null));
    }

    /**
     * True when at least one app takes an image.
     */
    @Override
    public boolean isPackageInstalled() {
        return !getContext().getPackageManager().queryIntentActivities(getImageIntent(), 0).isEmpty();
    }

    private Intent getImageIntent() {
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg");
    }
}
