/*
 * Abstract base for models identified by a string returned from getUid.
 */
package jack.socialnetworks.pdk;

public abstract class PDKModel {

    public abstract String getUid();
}
