/*
 * Stand-in for the Simple Facebook library's SimpleFacebook (login and publish on Facebook), which
 * cannot be had here. The sign-in is granted at once and a published photo is kept in memory: no
 * Facebook login screen is shown and nothing leaves the device.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.entities.Photo;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleFacebook {

    private static final SimpleFacebook INSTANCE = new SimpleFacebook();

    private Activity activity;
    private String accessToken;
    private final List<Photo> published = new ArrayList<>();

    /**
     * Binds the instance to the activity in front; login needs one.
     */
    public static SimpleFacebook getInstance(Activity activity) {
        INSTANCE.activity = activity;
        return INSTANCE;
    }

    public static SimpleFacebook getInstance() {
        return INSTANCE;
    }

    public void login(OnLoginListener listener) {
        if (activity == null) {
            listener.onFail("No activity to log in from");
            return;
        }
        if (accessToken == null) {
            accessToken = "stand-in-token-" + activity.getPackageName();
        }
        listener.onLogin(accessToken, Collections.singletonList(Permission.PUBLISH_ACTION),
                Collections.<Permission>emptyList());
    }

    /**
     * Publishes the photo to the logged-in user's wall; the answer is the new post's id.
     */
    public void publish(Photo photo, boolean withDialog, OnPublishListener listener) {
        listener.onThinking();
        if (accessToken == null) {
            listener.onFail("Not logged in");
        } else if (photo.getImage() == null || photo.getImage().isRecycled()) {
            listener.onFail("No image to publish");
        } else {
            published.add(photo);
            listener.onComplete("photo_" + published.size() + " ("
                    + photo.getImage().getWidth() + "x" + photo.getImage().getHeight() + ")");
        }
    }

    /**
     * No Facebook screen is ever started, so no result belongs to this stand-in.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
