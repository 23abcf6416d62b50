/*
 * Runs a share command after writing its bitmap to the shared cache file, holding one static lock
 * so two shares do not interleave writing the file and executing.
 */
package jack.socialnetworks.social;

import android.graphics.Bitmap;

public class SocialMediaExecutor {

    private static final Object LOCK = new Object();


    public void execute(ASocialMediaCommand command, Bitmap bitmap) {
        if (command.isPackageInstalled()) {
            synchronized (LOCK) {
                command.createFileForSharing(command.getContext(), bitmap);
                command.execute(bitmap);
            }
        }
    }

    /**
     * Unlike the other overload, this one shares even when the target app is not installed.
     */
    public void execute(ASocialMediaCommand command, Bitmap bitmap,String subject) {
        synchronized (LOCK) {
            command.createFileForSharing(command.getContext(), bitmap);
            command.execute(bitmap,subject);
        }
    }




}
