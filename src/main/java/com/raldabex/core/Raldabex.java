/*
 * Runs a recognition client in three stages: init, then an optional sync, then recognition
 * requests. init checks its arguments and starts an AsyncTask that calls Sync.init with the key
 * and secret; on success it can chain a sync task. Each task reports back through onInitComplete
 * or onSyncComplete, which update the licence flags and notify the delegate. Recognition calls
 * queue a bitmap or file path on a lazily created background HandlerThread that runs matching and
 * barcode decoding by mask and posts RecognitionResult objects to a main-looper handler. A call
 * that starts work returns RALDABEX_ERROR_PENDING, and its outcome arrives later by callback.
 */
package com.raldabex.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class Raldabex {
    /**
     * Every method here runs on the main looper: init and sync results arrive from
     * AsyncTask.onPostExecute, and recognition results arrive from the main-thread handler built
     * in getDecoderHandler.
     */
    public interface RaldabexDelegate {
        public void onInitComplete(Raldabex raldabex, RALDABEX_ERROR_CODE errorCode);

        /**
         * The Bitmap or String overload is chosen by which recogniseImageAsync overload queued the
         * request. When decoding threw, results is null and error holds the exception.
         */
        public void onRecognisedBarcode(Raldabex raldabex, Bitmap bmp, BarcodeUtils.BarcodeResult[] results, Exception error);

        public void onRecognisedBarcode(Raldabex raldabex, String imagePath, BarcodeUtils.BarcodeResult[] results, Exception error);

        /**
         * imageId is what MatchingUtils.findBestMatch returned, or null when it threw.
         */
        public void onRecognisedImage(Raldabex raldabex, Bitmap bmp, String imageId, Exception error);

        public void onRecognisedImage(Raldabex raldabex, String imagePath, String imageId, Exception error);

        public void onSyncComplete(Raldabex raldabex, RALDABEX_ERROR_CODE errorCode);
    }

    public static final int FLAG_RECOGNIZE_IMAGE = 1;
    public static final int FLAG_RECOGNIZE_BARCODE = 2;
    /**
     * The mask equals 3. A request mask must share at least one bit with it, so 1, 2 and 3 are
     * accepted, while 4 gives 4 & 3 = 0 and is rejected as RALDABEX_ERROR_ARGUMENT.
     */
    private static final int FLAG_RECOGNIZE_MASK = (FLAG_RECOGNIZE_BARCODE | FLAG_RECOGNIZE_IMAGE );

    private static final String TAG = com.raldabex.core.Raldabex.class.getName();

    public static enum RALDABEX_ERROR_CODE {
        RALDABEX_ERROR_NONE, RALDABEX_ERROR_NETWORK, RALDABEX_ERROR_INVALID_CREDENTIALS,
        RALDABEX_ERROR_UNKNOWN, RALDABEX_ERROR_WITH_DATA_FILES,
        RALDABEX_ERROR_SYNC_FAILED, RALDABEX_ERROR_ARGUMENT, RALDABEX_ERROR_PENDING,
        RALDABEX_ERROR_FILE_IO, RALDABEX_ERROR_IGNORED, RALDABEX_ERROR_PAUSED, RALDABEX_WARNING_NETWORK,
        RALDABEX_ERROR_NOT_INITIALIZED
    }

    private static enum RALDABEX_STATE {
        NOT_INITIALIZED, INITIALIZED, INITIALIZING, SYNCING, SYNCED
    }

    /**
     * The decoder handler reads MSG_INIT_CACHE and the MSG_RECOGNISE codes, and the main-thread
     * handler reads the MSG_RECOGNIZED codes. The two handlers have separate queues, so equal
     * values across the two sets do not clash.
     */
    private final static int MSG_INIT_CACHE = 1;
    private final static int MSG_RECOGNIZED_IMAGE = 1;
    private final static int MSG_RECOGNIZED_BARCODE = 2;

    private final static int MSG_RECOGNISE_BITMAP = 2;
    private final static int MSG_RECOGNISE_IMAGE_FILE = 3;
    private final static int MSG_RECOGNIZED_IMAGE_FILE = 3;
    private final static int MSG_RECOGNIZED_BARCODE_FILE = 4;

    /**
     * Moves to INITIALIZING or SYNCING in a task's onPreExecute. On success it becomes INITIALIZED
     * or SYNCED; on failure it goes back to the value saved before the task started.
     */
    private RALDABEX_STATE mState = RALDABEX_STATE.NOT_INITIALIZED;
    private Sync sync;
    private LocalSyncTask mSyncTask;
    private LocalInitTask mInitTask;
    /**
     * Gates startSync. It is set from the init task and is not cleared by cleanUp.
     */
    private boolean isLicenceValid = false;
    private RaldabexDelegate mCallback;
    private Handler mDecodingHandler;
    /**
     * Gates recognition requests and checkKey. onInitComplete sets it, and cleanUp resets it to
     * false.
     */
    private boolean mIsLicenseValid = false;
    /**
     * Set by init before the init task starts. MSG_INIT_CACHE hands it to the decoder thread to
     * load the descriptor cache.
     */
    private File mDataPath = null;

    /**
     * getExternalFilesDir can return null when shared storage is unavailable; internal files are
     * then used instead.
     */
    private static File getStoragePath(Context context) {
        File path = context.getExternalFilesDir(null);
        if (path == null)
            path = context.getFilesDir();
        return path;
    }

    /**
     * Runs Sync.startSync off the main thread, then reports on the main thread through
     * onSyncComplete.
     */
    private class LocalSyncTask extends AsyncTask<List<String>, Void, Boolean> {
        private RALDABEX_STATE mOldState;
        /**
         * True when the sync was chained from a finished init rather than started by the caller.
         */
        private boolean inChain = true;

        LocalSyncTask(boolean inChain) {
            this.inChain = inChain;
        }

        /**
         * Runs on the main thread before doInBackground, so mState is already SYNCING by the time
         * startSync returns PENDING. A second startSync or init call in the meantime then also
         * returns PENDING.
         */
        protected void onPreExecute() {
            mOldState = mState;
            mState = RALDABEX_STATE.SYNCING;
        }

        protected Boolean doInBackground(List<String>... args) {
            boolean result = true;

            try {
                // startSync always executes with one list argument, so args[0] is taken even when
                // that list is null. That null is then what Sync.startSync receives.
                if (args != null && args.length > 0)
                    result = sync.startSync(args[0]);
                else
                    result = sync.startSync();

                // Reload the descriptor cache only if the decoder is already running;
                // otherwise it is loaded when the decoder is created.
                Handler handler = mDecodingHandler;
                if (result && !inChain && handler != null) {
                    handler.obtainMessage(MSG_INIT_CACHE, mDataPath).sendToTarget();
                }
            } catch (Exception ex) {
                result = false;
                Log.e(TAG, "Failed to sync with the server.", ex);
            }

            return result;
        }

        /**
         * On failure, restoring mOldState leaves the object as it was before the attempt, for
         * example INITIALIZED, so a later startSync is not refused as NOT_INITIALIZED.
         */
        protected void onPostExecute(Boolean res) {
            if (res)
                mState = RALDABEX_STATE.SYNCED;
            else
                mState = mOldState;

            Sync.ERROR_CODE errorCode = sync.getLastErrorCode();
            onSyncComplete(res, res, errorCode);
        }

    }

    /**
     * Runs Sync.init off the main thread. Its onPostExecute updates state and licence validity and
     * may chain a sync.
     */
    private class LocalInitTask extends AsyncTask<String, Void, Boolean> {
        private RALDABEX_STATE mOldState;
        private boolean mAutoSync = true;

        /**
         * Runs on the thread that called init. A Sync object already present is kept, and the data
         * path is used only when one is first created.
         */
        LocalInitTask(File datapath, boolean autosync) {
            mAutoSync = autosync;
            if (sync == null)
                sync = new Sync(datapath.getAbsolutePath());
        }

        protected void onPreExecute() {
            mOldState = mState;
            mState = RALDABEX_STATE.INITIALIZING;
        }

        /**
         * init always executes this task with two values, key then secret. A shorter array leaves
         * the missing values empty.
         */
        protected Boolean doInBackground(String... args) {
            String key = "";
            String secret = "";
            boolean res = false;

            if (args.length > 0)
                key = args[0];
            if (args.length > 1)
                secret = args[1];

            try {
                res = sync.init(key, secret);
                // Records the outcome so startSync can check it once this task finishes.
                isLicenceValid = res;
            } catch (Exception ex) {
                res = false;
                Log.e(TAG, "Failed to init.", ex);
            }

            return res;
        }

        /**
         * On failure, mOldState puts the object back in the state it had before this init.
         */
        protected void onPostExecute(Boolean isSuccessful) {
            if (isSuccessful)
                mState = RALDABEX_STATE.INITIALIZED;
            else
                mState = mOldState;

            Sync.ERROR_CODE errorCode = sync.getLastErrorCode();
            // The licence counts as valid for either of these error codes, even when init returned
            // false. For example, a false result with WARNING_NETWORK still sets isLicenceValid,
            // and onInitComplete then enables recognition.
            if (errorCode == Sync.ERROR_CODE.ERROR_NONE || errorCode == Sync.ERROR_CODE.WARNING_NETWORK)
                isLicenceValid = true;

            onInitComplete(isSuccessful, isLicenceValid, errorCode);

            // mState is already INITIALIZED here, which is what lets the chained startSync pass
            // its state check.
            if (mAutoSync && isSuccessful) {
                startSync(true);
            }
        }
    }

    /**
     * Wraps one recognition outcome for the trip to the main thread. For a String result it also
     * splits out id and tag at the first hyphen.
     */
    public class RecognitionResult {
        public RecognitionResult(Object imageSource, Object data, Exception error) {
            this.imageSource = imageSource;
            this.data = data;
            this.error = error;

            try {
                // Barcode arrays fail this cast, and null data fails at indexOf; both are caught,
                // leaving id and tag null. For "42-shoe", id is "42" and tag "shoe"; for "42-",
                // tag is ""; for "42", with no hyphen, both stay null.
                String match = (String) data;
                int divider = match.indexOf("-");

                if (divider >= 0) {
                    id = match.substring(0, divider);
                    if (divider + 1 < match.length())
                        tag = match.substring(divider + 1, match.length());
                    else
                        tag = "";
                }
            } catch (Exception ex) {
                /* Ignore */
            }
        }

        public final Object imageSource;
        public final Object data;
        public final Exception error;
        public String id;
        public String tag;
    }

    /**
     * Read when a callback is dispatched, so a new delegate takes effect for results not yet
     * delivered.
     */
    public void setCallback(RaldabexDelegate callback) {
        mCallback = callback;
    }

    /**
     * Uses the app's external files dir, or internal storage as a fallback, with a fixed
     * subdirectory. Sync starts automatically after a successful init.
     */
    public RALDABEX_ERROR_CODE init(Context context, String licensekey, String apikey) {
        RALDABEX_ERROR_CODE success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_ARGUMENT;

        if (context != null) {
            File dirPath = new File(getStoragePath(context), "uk.co.raldabex");
            success = init(licensekey, apikey, dirPath, true);
        }

        return success;
    }

    private boolean isPaused = false;

    public RALDABEX_ERROR_CODE init(Context context, String licensekey, String apikey, boolean autosync) {
        RALDABEX_ERROR_CODE success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_ARGUMENT;

        if (context != null) {
            File dirPath = new File(getStoragePath(context), "uk.co.raldabex");
            success = init(licensekey, apikey, dirPath, autosync);
        }

        return success;
    }

    public RALDABEX_ERROR_CODE init(String licensekey, String singature, File datapath) {
        return init(licensekey, singature, datapath, true);
    }

    /**
     * Checks run in order: empty arguments come first, then a task already in progress, then the
     * data directory.
     */
    public RALDABEX_ERROR_CODE init(String licensekey, String singature, File datapath,
                                   boolean autoSync) {
        RALDABEX_ERROR_CODE success;

        isPaused = false;
        // For example, an empty key returns RALDABEX_ERROR_ARGUMENT even while a sync is running.
        if (TextUtils.isEmpty(licensekey) || TextUtils.isEmpty(singature) || datapath == null)
            success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_ARGUMENT;
        else if (mState == RALDABEX_STATE.SYNCING || mState == RALDABEX_STATE.INITIALIZING)
            success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_PENDING;
        else if (!datapath.exists() && !datapath.mkdirs()) {
            Log.e(TAG, "Failed to create data path." + datapath.toString());
            success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_FILE_IO;
        } else {
            // Stops any earlier decoder thread and closes Sync before the new init. Otherwise
            // recognition could keep using the old descriptor cache and licence.
            cleanUp();
            mDataPath = datapath;
            mInitTask = new LocalInitTask(datapath, autoSync);
            // The key goes first and the signature second, matching the order doInBackground reads
            // them.
            mInitTask.execute(licensekey, singature);
            // The real outcome arrives later through the delegate's onInitComplete.
            success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_PENDING;
        }

        return success;
    }

    public RALDABEX_ERROR_CODE startSync() {
        return startSync(false , null);
    }

    public RALDABEX_ERROR_CODE startSync(List<String> exemptedTagList) {
        return startSync(false, exemptedTagList);
    }

    private RALDABEX_ERROR_CODE startSync(boolean inChain) {
        return startSync(inChain, null);
    }

    /**
     * A finished init and a valid licence are required; otherwise it returns
     * RALDABEX_ERROR_NOT_INITIALIZED. A SYNCED state also passes, so the sync can be run again.
     */
    private RALDABEX_ERROR_CODE startSync(boolean inChain, List<String> exemptedTagList) {
        RALDABEX_ERROR_CODE success;

        if (mState == RALDABEX_STATE.NOT_INITIALIZED || !isLicenceValid)
            success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_NOT_INITIALIZED;
        else if (mState == RALDABEX_STATE.INITIALIZING || mState == RALDABEX_STATE.SYNCING)
            success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_PENDING;
        else {
            mSyncTask = new LocalSyncTask(inChain);
            mSyncTask.execute(exemptedTagList);
            success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_PENDING;
        }
        return success;
    }

    /**
     * Reflects only the last completed init. It is false after close or before init finishes.
     */
    public boolean checkKey() {
        return mIsLicenseValid;
    }

    /**
     * Package-private hook that the main-thread handler calls before the delegate, on the main
     * thread.
     */
    void onRecognizedImage(RecognitionResult result, boolean isFile) {
    }

    void onRecognizedBarcode(RecognitionResult result, boolean isFile) {
    }

    /**
     * Builds both handlers on first use and reuses them until cleanUp clears mDecodingHandler.
     * Callers reach this only from the synchronized recognise methods.
     */
    private Handler getDecoderHandler() {
        Handler handler = mDecodingHandler;

        if (handler == null) {
            // Bound to the main looper, so recognition work can run on the decoder thread while
            // the delegate is still called on the main thread.
            Handler uiHander = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    // The callback is read once, so the null check and the call use the same
                    // reference even if close clears mCallback.
                    RaldabexDelegate delegate = mCallback;
                    switch (msg.what) {
                        case MSG_RECOGNIZED_IMAGE: {
                            onRecognizedImage((RecognitionResult) msg.obj, false);
                            if (delegate != null) {
                                RecognitionResult result = (RecognitionResult) msg.obj;
                                delegate.onRecognisedImage(Raldabex.this, (Bitmap) result.imageSource, (String) result.data, result.error);
                            }
                            break;
                        }
                        case MSG_RECOGNIZED_BARCODE: {
                            onRecognizedBarcode((RecognitionResult) msg.obj, false);
                            if (delegate != null) {
                                RecognitionResult result = (RecognitionResult) msg.obj;
                                // Unlike the file path, an empty barcode array from a bitmap is
                                // still passed to the delegate.
                                delegate.onRecognisedBarcode(Raldabex.this, (Bitmap) result.imageSource, (BarcodeUtils.BarcodeResult[]) result.data, result.error);
                            }
                            break;
                        }
                        case MSG_RECOGNIZED_IMAGE_FILE:  {
                            onRecognizedImage((RecognitionResult) msg.obj, true);
                            if (delegate != null) {
                                RecognitionResult result = (RecognitionResult) msg.obj;
                                delegate.onRecognisedImage(Raldabex.this, (String) result.imageSource, (String) result.data, result.error);
                            }
                            break;
                        }
                        case MSG_RECOGNIZED_BARCODE_FILE: {
                            onRecognizedBarcode((RecognitionResult) msg.obj, true);
                            if (delegate != null) {
                                RecognitionResult result = (RecognitionResult) msg.obj;
                                // An empty barcode array from a file is not passed on to the
                                // delegate. A failed decode has no array and passes its error on.
                                if (result.data == null || ((BarcodeUtils.BarcodeResult[]) result.data).length > 0)
                                    delegate.onRecognisedBarcode(Raldabex.this, (String) result.imageSource, (BarcodeUtils.BarcodeResult[]) result.data, result.error);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            };
            // One thread handles every request in order. Matching and decoding therefore never run
            // at the same time, and the cache load queued below runs before any recognition.
            HandlerThread thread = new HandlerThread("Decoding Thread");
            thread.start();

            handler = new Handler(thread.getLooper()) {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_RECOGNISE_BITMAP: {
                            Bitmap bmp = (Bitmap) msg.obj;
                            int mask = msg.arg1;

                            // The bitmap is checked again before each stage. A recycled bitmap
                            // skips that stage and posts no result for it.
                            if ((mask & FLAG_RECOGNIZE_IMAGE) != 0 && !bmp.isRecycled()) {
                                String id = null;
                                Exception ex = null;

                                try {
                                    id = MatchingUtils.findBestMatch(bmp);
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to find bitmap match", e);
                                    ex = e;
                                }

                                RecognitionResult result = new RecognitionResult(bmp, id, ex);
                                // When the mask has both bits set, the image result is posted
                                // before the barcode result, and the main thread delivers them in
                                // that order.
                                uiHander.obtainMessage(MSG_RECOGNIZED_IMAGE, result).sendToTarget();
                            }

                            if ((mask & FLAG_RECOGNIZE_BARCODE) != 0 && !bmp.isRecycled()) {
                                BarcodeUtils.BarcodeResult[] results = null;
                                Exception ex = null;

                                try {
                                    results = BarcodeUtils.decode(bmp);
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to decode a barcode", e);
                                    ex = e;
                                }

                                RecognitionResult result = new RecognitionResult(bmp, results, ex);
                                uiHander.obtainMessage(MSG_RECOGNIZED_BARCODE, result).sendToTarget();
                            }
                            break;
                        }
                        case MSG_RECOGNISE_IMAGE_FILE: {
                            String imagefilename = (String) msg.obj;
                            int mask = msg.arg1;

                            if ((mask & FLAG_RECOGNIZE_IMAGE) != 0) {
                                String id = null;
                                Exception ex = null;

                                try {
                                    id = MatchingUtils.findBestMatch(imagefilename);
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to find image file match", e);
                                    ex = e;
                                }

                                RecognitionResult result = new RecognitionResult(imagefilename, id, ex);
                                uiHander.obtainMessage(MSG_RECOGNIZED_IMAGE_FILE, result).sendToTarget();
                            }

                            if ((mask & FLAG_RECOGNIZE_BARCODE) != 0) {
                                BarcodeUtils.BarcodeResult[] results = null;
                                Exception ex = null;

                                try {
                                    results = BarcodeUtils.decode(imagefilename);
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to decode a barcode", e);
                                    ex = e;
                                }

                                RecognitionResult result = new RecognitionResult(imagefilename, results, ex);
                                uiHander.obtainMessage(MSG_RECOGNIZED_BARCODE_FILE, result).sendToTarget();
                            }

                            break;
                        }
                        // Loads the descriptor cache from the data path. It is queued once when
                        // the handler is created, and again after a caller-started sync succeeds.
                        case MSG_INIT_CACHE : {
                            File datapath = (File)msg.obj;
                            MatchingUtils.initialiseDescriptorCache(datapath.toString(), true);
                            break;
                        }
                        default:
                            break;
                    }
                }
            };
            mDecodingHandler = handler;
            // Queued ahead of the request that triggered creation, so the cache is ready before
            // the first recognition.
            handler.obtainMessage(MSG_INIT_CACHE, mDataPath).sendToTarget();
        }

        return handler;
    }

    /**
     * Checks run in this order: paused, bad arguments, licence, then the queue check.
     */
    public synchronized RALDABEX_ERROR_CODE recogniseImageAsync(Bitmap imageToProcess, int mask) {
        RALDABEX_ERROR_CODE success;

        if (isPaused)
            success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_PAUSED;
        else if (imageToProcess == null || (mask & FLAG_RECOGNIZE_MASK) == 0)
            success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_ARGUMENT;
        else if (!mIsLicenseValid)
            success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_INVALID_CREDENTIALS;
        else {
            // Creates the decoder thread on the first accepted request.
            Handler handler = getDecoderHandler();
            // Only a request still waiting in the queue counts here, not one being decoded. This
            // keeps at most one bitmap request queued, and newer frames are dropped with
            // RALDABEX_ERROR_IGNORED.
            if (handler.hasMessages(MSG_RECOGNISE_BITMAP))
                success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_IGNORED;
            else {
                handler.obtainMessage(MSG_RECOGNISE_BITMAP, mask, 0, imageToProcess).sendToTarget();
                success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_PENDING;
            }
        }

        return success;
    }

    /**
     * Same flow as the bitmap overload, but the path is handed to the file-based matching and
     * decoding calls.
     */
    public synchronized RALDABEX_ERROR_CODE recogniseImageAsync(String imagefile, int mask) {
        RALDABEX_ERROR_CODE success;

        if (isPaused)
            success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_PAUSED;
        else if (TextUtils.isEmpty(imagefile) || (mask & FLAG_RECOGNIZE_MASK) == 0)
            success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_ARGUMENT;
        else if (!mIsLicenseValid)
            success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_INVALID_CREDENTIALS;
        else {
            Handler handler = getDecoderHandler();
            // Bitmap and file requests are counted separately, so one of each may wait in the
            // queue at the same time.
            if (handler.hasMessages(MSG_RECOGNISE_IMAGE_FILE))
                success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_IGNORED;
            else {
                handler.obtainMessage(MSG_RECOGNISE_IMAGE_FILE, mask, 0, imagefile).sendToTarget();
                success = RALDABEX_ERROR_CODE.RALDABEX_ERROR_PENDING;
            }
        }

        return success;
    }

    /**
     * Shuts down the decoder thread, waits for any init or sync task, closes Sync, and drops
     * licence validity. A later recognition call therefore needs a new init before it is accepted.
     */
    private void cleanUp() {
        Handler handler = mDecodingHandler;
        mDecodingHandler = null;

        // Looper.quit discards messages still queued, so pending requests produce no result. A
        // later call builds a new thread and queues the cache load again.
        if (handler != null)
            handler.getLooper().quit();

        if (mSyncTask != null)
            try {
                // get blocks the calling thread until doInBackground finishes. Its result is not
                // used; only the wait matters.
                mSyncTask.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        if (mInitTask != null)
            try {
                mInitTask.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        // Runs after both tasks have finished, so Sync is not closed while init or sync is still
        // using it.
        if (sync != null)
            sync.close();

        mInitTask = null;
        mSyncTask = null;
        // Blocks recognition until a later init completes through onInitComplete.
        mIsLicenseValid = false;
    }

    @Override
    protected void finalize() {
        isPaused = true;
        mCallback = null;
        cleanUp();
    }

    /**
     * After close, recognition returns RALDABEX_ERROR_PAUSED, and it returns INVALID_CREDENTIALS
     * after resume, until init runs again.
     */
    public synchronized void close() {
        // Being synchronized, like both recogniseImageAsync methods, keeps a recognition call from
        // creating or using the handler while cleanUp is tearing it down.
        isPaused = true;
        mCallback = null;
        cleanUp();
    }

    /**
     * Translates a Sync error code into the public code passed to the delegate.
     */
    private RALDABEX_ERROR_CODE getSyncToRaldabexError(Sync.ERROR_CODE error) {
        RALDABEX_ERROR_CODE code;
        switch (error) {
            case ERROR_NONE:
                code = RALDABEX_ERROR_CODE.RALDABEX_ERROR_NONE;
                break;
            case ERROR_NETWORK:
                code = RALDABEX_ERROR_CODE.RALDABEX_ERROR_NETWORK;
                break;
            case ERROR_INVALID_CREDENTIALS:
                code = RALDABEX_ERROR_CODE.RALDABEX_ERROR_INVALID_CREDENTIALS;
                break;
            case ERROR_UNKNOWN:
                code = RALDABEX_ERROR_CODE.RALDABEX_ERROR_UNKNOWN;
                break;
            case ERROR_DECOMPRESSION:
                code = RALDABEX_ERROR_CODE.RALDABEX_ERROR_WITH_DATA_FILES;
                break;
            case ERROR_SYNC_FAILED:
                code = RALDABEX_ERROR_CODE.RALDABEX_ERROR_SYNC_FAILED;
                break;
            case WARNING_NETWORK:
                code = RALDABEX_ERROR_CODE.RALDABEX_WARNING_NETWORK;
                break;
            // Any Sync code without its own mapping is reported as RALDABEX_ERROR_UNKNOWN.
            default:
                code = RALDABEX_ERROR_CODE.RALDABEX_ERROR_UNKNOWN;
                break;
        }
        return code;
    }

    /**
     * Called on the main thread from LocalSyncTask. Only the error code reaches the delegate.
     */
    void onSyncComplete(Boolean success, Boolean isLicenseValid, Sync.ERROR_CODE error) {
        if (!success)
            Log.e(TAG, "Sync faild with error " + error.name());

        // Clearing the reference means a later cleanUp does not wait on a task that has already
        // finished.
        mSyncTask = null;

        if (mCallback != null) {
            RALDABEX_ERROR_CODE code = getSyncToRaldabexError(error);
            mCallback.onSyncComplete(this, code);
        }
    }

    /**
     * Called on the main thread from LocalInitTask.onPostExecute, before any chained sync starts.
     */
    void onInitComplete(Boolean success, Boolean isLicenseValid, Sync.ERROR_CODE error) {
        if (!success)
            Log.e(TAG, "Init faild with error " + error.name());

        mInitTask = null;
        // The value comes from isLicenceValid, which may be true even when init itself failed, as
        // traced in the init task.
        mIsLicenseValid = isLicenseValid;

        if (mCallback != null) {
            RALDABEX_ERROR_CODE code = getSyncToRaldabexError(error);
            mCallback.onInitComplete(this, code);
        }
    }

    /**
     * Only blocks new recognition requests; work already queued on the decoder thread still runs
     * and reports.
     */
    public void pause() {
        isPaused = true;
    }

    public void resume() {
        isPaused = false;
    }

    public boolean isPaused() {
        return isPaused;
    }
}
