package jack.socialnetworks.social.commands;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import jack.socialnetworks.social.ASocialMediaCommand;

/**
 * Attaches the JPEG file written by the executor to an e-mail, in the first app whose package or
 * activity name contains "mail".
 */
public abstract class EmailCommand extends ASocialMediaCommand {

    private static final String MAIL = "mail";

    @Override
    public void execute(Bitmap bitmap) {
        Intent shareIntent = getShareIntent(MAIL);
        if (shareIntent == null) {
            throw new ActivityNotFoundException("No mail app");
        }
        shareIntent.setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getFileToShare(getContext())));

        getContext().startActivity(shareIntent);
    }

    /**
     * Mail apps have no one package name, so any app that sends mail counts.
     */
    @Override
    public boolean isPackageInstalled() {
        return getShareIntent(MAIL) != null;
    }
}
