/*
 * Shows a set of share targets and, on a tap, builds the matching social-media command and hands
 * it to an executor together with a bitmap from the host activity. The host must implement
 * ShareInterface. onAttach stores it, each tap asks it for the bitmap and then tells it to
 * recycle, and onDetach clears it. Each command gets the fragment's current activity as its
 * context through an anonymous subclass, so the activity is looked up when the command runs. A
 * missing target app is reported in a dialog whose button label goes through the app's translation
 * object.
 */
package com.brisavel.studiopro.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brisavel.studiopro.R;
import com.sromku.simple.fb.SimpleFacebook;

import jack.socialnetworks.social.ASocialMediaCommand;
import jack.socialnetworks.social.SocialMediaExecutor;
import jack.socialnetworks.social.commands.EmailCommand;
import jack.socialnetworks.social.commands.FacebookCommand;
import jack.socialnetworks.social.commands.GenericShareCommand;
import jack.socialnetworks.social.commands.GooglePlusCommand;
import jack.socialnetworks.social.commands.InstagramCommand;
import jack.socialnetworks.social.commands.TwitterCommand;

public class ShareFragment extends BaseFragment {

   
    private SimpleFacebook mSimpleFacebook;

    /**
     * Host activity, set in onAttach only when it implements ShareInterface; it is null before
     * attach, after detach, or when the host does not implement the interface.
     */
    private ShareInterface shareInterface;

    /**
     * One listener is shared by every child of the top and bottom containers. The tapped view's id
     * picks the command, and any id not listed leaves the command null, so nothing is shared.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	
            ASocialMediaCommand command = null;
            switch (v.getId()) {
            case R.id.instagram:
				command = new InstagramCommand() {
					@Override
					public Activity getContext() {
						return ShareFragment.this.getActivity();
					}
				};
				break;
                case R.id.facebook:
                    command = new FacebookCommand() {
                        @Override public Activity getContext() {
                            return ShareFragment.this.getActivity();
                        }
                    };
                    break;
                case R.id.twitter:
                    command = new TwitterCommand() {
                        @Override public Activity getContext() {
                            return ShareFragment.this.getActivity();
                        }
                    };
                    
                    break;
                case R.id.googleplus:
                    command = new GooglePlusCommand() {
                        @Override public Activity getContext() {
                            return ShareFragment.this.getActivity();
                        }
                    };
                    break;
                case R.id.mail:
                    command = new EmailCommand() {
                        @Override public Activity getContext() {
                            return ShareFragment.this.getActivity();
                        }
                    };
                    break;
                case R.id.all:
                    command = new GenericShareCommand() {
                        @Override public Activity getContext() {
                            return ShareFragment.this.getActivity();
                        }
                    };
                    break;
            }

            if (command != null) {	
                // The command checks its own target package first; the bitmap is fetched from the
                // host and sent only after that check passes.
                if (command.isPackageInstalled()) {
                    try {
                        new SocialMediaExecutor().execute(command, shareInterface.getBitmapToShare().bitmap);
                    } catch (ActivityNotFoundException e) {
                        new MaterialDialog.Builder(getActivity())
                                .content(
                                        "Application is not installed")
                                .positiveText(
                                        getBaseActivity()
                                                .getSpecificApplication()
                                                .getTranslationObject()
                                                .getTranslationFor("Dismiss"))
                                .show();
                    }
                } else {
                    new MaterialDialog.Builder(getActivity())
                            .content(
                                    "Application is not installed")
                            .positiveText(
                                    getBaseActivity()
                                            .getSpecificApplication()
                                            .getTranslationObject()
                                            .getTranslationFor("Dismiss"))
                            .show();

                }
            }
            // Runs after every tap, including unknown ids and failed shares, so the host frees its
            // bitmap whether or not anything was sent.
            shareInterface.recycleBitmap();
        }
    };
    
    /**
     * Asks the package manager for the package's info and maps NameNotFoundException to false.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.share_fragment, container, false);
        
       
        
        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().closeShareScreen();
            }
        });

        ViewGroup topContainer = v.findViewById(R.id.top_container);
        ViewGroup bottomContainer = v.findViewById(R.id.bottom_container);

        
        // Only direct children of the two containers become share buttons; nested views inside
        // them get no listener.
        for(int i=0; i<topContainer.getChildCount(); i++) {
            topContainer.getChildAt(i).setOnClickListener(shareClickListener);
        }

        for(int i=0; i<bottomContainer.getChildCount(); i++) {
            bottomContainer.getChildAt(i).setOnClickListener(shareClickListener);
        }
        
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ShareInterface is still accepted, leaving shareInterface
        // null.
        if (context instanceof ShareInterface) {
            this.shareInterface = (ShareInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        shareInterface = null;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Contract for the host: getBitmapToShare supplies the image for each share, and recycleBitmap
     * is called once the tap has been handled.
     */
    public interface ShareInterface {
        public ShareObject getBitmapToShare();
        public void recycleBitmap();

    }
    /**
     * Holder for the shared content; the click handler reads only bitmap.
     */
    public static class ShareObject {
        public Bitmap bitmap;
        public String text;
    }

}
