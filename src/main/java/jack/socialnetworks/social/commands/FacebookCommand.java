/*
 * Shares a bitmap as a photo through the SimpleFacebook singleton: it logs in first and publishes
 * the photo only from the login success callback. Results and errors are only logged or printed,
 * and the cache file written by the base class is not used here.
 */
package jack.socialnetworks.social.commands;

import android.graphics.Bitmap;
import android.util.Log;

import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Photo;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import jack.socialnetworks.social.ASocialMediaCommand;

import java.util.List;

public abstract class FacebookCommand extends ASocialMediaCommand {


    @Override
    public void execute(Bitmap bitmap) {

        // Publishing is nested in onLogin, so a cancel, failure or exception at login means
        // nothing is posted; onCancel does nothing.
        SimpleFacebook.getInstance().login(new OnLoginListener() {
            @Override
            public void onLogin(String accessToken, List<Permission> acceptedPermissions,
                                List<Permission> declinedPermissions) {

                // build photo object using setters
                Photo photo = new Photo.Builder()
                        .setImage(bitmap)
                        .build();

                // Each listener override calls super first and then only logs; no result reaches
                // the caller of execute.
                SimpleFacebook.getInstance().publish(photo, true, new OnPublishListener() {

                    @Override
                    public void onThinking() {
                        super.onThinking();
                        // getClass here refers to the anonymous listener, so its generated class
                        // name becomes the log tag.
                        Log.w(getClass().getName(), "Thinking...");
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        super.onException(throwable);
                        throwable.printStackTrace();
                    }

                    @Override
                    public void onFail(String reason) {
                        super.onFail(reason);
                        Log.w(getClass().getName(), "Failed: " + reason);
                    }

                    @Override
                    public void onComplete(String response) {
                        super.onComplete(response);
                        Log.v(getClass().getName(), "Completed facebook share: " + response);
                    }
                });

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onException(Throwable throwable) {
                throwable.printStackTrace();
            }

            @Override
            public void onFail(String reason) {
                Log.w(getClass().getName(), "Failed: " + reason);
            }
        });
    }

    @Override
    public String getPackageName() {
        // This package is checked by isPackageInstalled before SocialMediaExecutor runs the
        // command.
        return "com.facebook.katana";
    }
}
