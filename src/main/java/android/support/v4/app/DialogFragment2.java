package android.support.v4.app;

/**
 * A DialogFragment that can be shown after its activity has saved its state: the show
 * transaction is committed with commitAllowingStateLoss. It sits in the support library's
 * package to set the same show-state fields that DialogFragment.show sets.
 */
public class DialogFragment2 extends DialogFragment {

    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        showAllowingStateLoss(manager.beginTransaction(), tag);
    }

    public int showAllowingStateLoss(FragmentTransaction transaction, String tag) {
        mDismissed = false;
        mShownByMe = true;
        transaction.add(this, tag);
        mViewDestroyed = false;
        mBackStackId = transaction.commitAllowingStateLoss();
        return mBackStackId;
    }
}
