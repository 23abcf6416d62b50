/*
 * Defines a share action for one social network: subclasses supply the host Activity, the target
 * app's package name and how a Bitmap is shared. The base class writes the bitmap as a JPEG into
 * the external cache directory, where a subclass can pick it up through getFileToShare. It also
 * offers a package-installed check and a lookup of text/plain send targets.
 */
package jack.socialnetworks.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public abstract class ASocialMediaCommand {

    /**
     * Fixed name, so every share overwrites the same cache file.
     */
    public static final String SHARE_IMAGE_NAME = "share.jpg";


    public abstract void execute(Bitmap bitmap);

    public abstract Activity getContext();


    /**
     * Default does nothing, so a subclass must override it for the subject overload of
     * SocialMediaExecutor to share anything.
     */
    public void execute(Bitmap bitmap, String subject) {
        //override when text or other things to be shared
    }


    public void createFileForSharing(Context context, Bitmap bitmap) {
        File toShare = getFileToShare(context);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(toShare);
            // Quality 100 is the highest JPEG setting; if the file cannot be opened, only the
            // stack trace is printed and no file is written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {

            }
        }
    }

    public File getFileToShare(Context context) {
        return new File(context.getExternalCacheDir(), SHARE_IMAGE_NAME);
    }

    public Intent getShareIntent(String packageName) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        boolean found = false;
        Context activity = getContext();
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        if (!resInfo.isEmpty()) {


            for (ResolveInfo info : resInfo) {
                // The argument is matched against lowercased names, so it only matches when given
                // in lower case; the first matching activity wins.
                if (info.activityInfo.packageName.toLowerCase().contains(packageName) ||
                        info.activityInfo.name.toLowerCase().contains(packageName)) {
                    intent.setPackage(info.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            if (!found) {
                return null;
            }

            return intent;
        } else {
            return null;
        }
    }

    public boolean isPackageInstalled() {
        PackageManager pm = getContext().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // A failed lookup leaves packageInfo null, so an app absent from the device reports false.
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    public String getPackageName() {
        return "";
    }


}
