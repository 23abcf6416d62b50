/*
 * Opens the Twitter tweet composer with empty text and the bitmap attached from the shared cache
 * file.
 */
package jack.socialnetworks.social.commands;

import android.graphics.Bitmap;
import android.net.Uri;

import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import jack.socialnetworks.social.ASocialMediaCommand;

import java.io.File;

public abstract class TwitterCommand extends ASocialMediaCommand {

    @Override
    public void execute(Bitmap bitmap) {


        // Writes the file here too, so the image exists even when execute is called without
        // SocialMediaExecutor.
        createFileForSharing(getContext(), bitmap);
        File f = getFileToShare(getContext());
        TweetComposer.Builder builder = new TweetComposer.Builder(getContext())
                .text("")
                .image(Uri.fromFile(f));



        builder.show();


    }

    @Override
    public String getPackageName() {
        return "com.twitter.android";
    }
}
