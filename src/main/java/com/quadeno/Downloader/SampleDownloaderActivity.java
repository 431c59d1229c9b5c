/*
 * Drives the expansion file download and check before the game starts. It is not itself an
 * Activity: the host must set the static mainActivity before onCreate, and onStart and onStop
 * connect and disconnect the client stub. onCreate checks that both listed expansion files exist
 * with their sizes. If they don't, it starts the downloader service, whose state and progress
 * callbacks reach this object through the stub; progress goes to native code as a percent and a
 * text line, and completion calls ThoiLoan.doReset. If the files are present, a background task
 * checks every zip entry's CRC and calls native startLoadGame only when all match.
 */
package com.quadeno.Downloader;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.quadeno.thoiloan.ThoiLoan;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class SampleDownloaderActivity implements IDownloaderClient {
    
    private static final String LOG_TAG = "LVLDownloader";
    /**
     * Static context shared by every instance. expansionFilesDelivered, the validation task and
     * onCreate all read it, so it has to be set before onCreate runs.
     */
    public static ThoiLoan mainActivity;
    public boolean downloadFromStore;
    
    /**
     * Written by onDestroy and read in the background task's chunk loop. volatile makes that write
     * visible there, so validation ends with false at the next chunk.
     */
    private volatile boolean mCancelValidation;
    /**
     * Implemented in native code; called from onPostExecute only when every CRC matches.
     */
    public static native void startLoadGame();
    /**
     * setText and setPercent receive the progress line and percentage built in onDownloadProgress.
     */
    public static native void setText(final String txt);
    public static native void setPercent(final int per);
    /**
     * Weight of a new speed sample in the validation task's moving average. At 0.005, each sample
     * moves the average only half a percent of the way toward itself.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;
    
    /**
     * One main and one patch file. The version picks each file's name and the length is passed to
     * the size check in Helpers.doesFileExist.
     */
    private static final XAPKFile[] xAPKS = {
            new XAPKFile(
                    true, // true signifies a main file
                    48, // the version of the APK that the file was uploaded against
                    44615733L // the length of the file in bytes
                    ),
            new XAPKFile(
                    false, // false signifies a patch file
                    54, // the version of the APK that the file was uploaded against
                    8259829L // the length of the file in bytes
                    )
    };
    
    /**
     * This is a little helper class that demonstrates simple testing of an Expansion APK file
     * delivered by Market. You may not wish to hard-code things such as file lengths into your
     * executable... and you may wish to turn this code off during application development.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;
        
        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
    
    /**
     * Created in initializeDownloadUI, so it stays null until onCreate runs; that is why onStart
     * and onStop check it.
     */
    private IStub mDownloaderClientStub;
    /**
     * Proxy to the download service, set once the stub connects.
     */
    private IDownloaderService mRemoteService;
    
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
        }
    }
    
    private boolean mStatePaused;
    private int mState;
    
    private void setButtonPausedState(boolean paused) {
        mStatePaused = paused;
    }
    
    /**
     * Go through each of the Expansion APK files defined in the project and determine if they need
     * to be downloaded. This doesn't install the files, only determines if they have been downloaded.
     * 
     * @return true if the Expansion files are already present.
     */
    public boolean expansionFilesDelivered() {
        // Returns false at the first missing or mis-sized file, so the patch file is checked only
        // when the main file passes.
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(mainActivity, xf.mIsMain,
                    xf.mFileVersion);
            if (!Helpers.doesFileExist(mainActivity, fileName, xf.mFileSize, false))
                return false;
        }
        return true;
    }
    
    /**
     * Runs in the background and checks the CRC of every zip entry against the zip directory.
     * startLoadGame is called only when the task returns true. Setting the cancel flag makes the
     * task return false.
     */
    void validateXAPKZipFiles() {
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            
            @Override
            protected Boolean doInBackground(Object... params) {
                // Repeats the presence and size check, so a missing file ends validation with
                // false before any zip is opened.
                for (XAPKFile xf : xAPKS) {
                    String fileName = Helpers.getExpansionAPKFileName(mainActivity, xf.mIsMain,
                            xf.mFileVersion);
                    if (!Helpers.doesFileExist(mainActivity, fileName, xf.mFileSize, false))
                        return false;
                    // Turns the bare expansion file name into the full storage path that
                    // ZipResourceFile opens.
                    fileName = Helpers.generateSaveFileName(mainActivity, fileName);
                    ZipResourceFile zrf;
                    // One 256 KiB buffer (262144 bytes) per expansion file, reused for every
                    // entry.
                    byte[] buf = new byte[1024 * 256];
                    try {
                        zrf = new ZipResourceFile(fileName);
                        ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
                        /**
                         * First calculate the total compressed length
                         */
                        long totalCompressedLength = 0;
                        for (ZipResourceFile.ZipEntryRO entry : entries) {
                            totalCompressedLength += entry.mCompressedLength;
                        }
                        // averageVerifySpeed is in bytes per millisecond; zero marks that no
                        // sample has been taken yet.
                        float averageVerifySpeed = 0;
                        long totalBytesRemaining = totalCompressedLength;
                        long timeRemaining;
                        /**
                         * Then calculate a CRC for every file in the Zip file, comparing it to what
                         * is stored in the Zip directory. Note that for compressed Zip files we
                         * must extract the contents to do this comparison.
                         */
                        for (ZipResourceFile.ZipEntryRO entry : entries) {
                            // Entries whose stored CRC is -1 are skipped without reading.
                            if (-1 != entry.mCRC32) {
                                long length = entry.mUncompressedLength;
                                CRC32 crc = new CRC32();
                                DataInputStream dis = null;
                                try {
                                    // The stream yields the entry's uncompressed data, so the CRC
                                    // is taken over mUncompressedLength bytes.
                                    dis = new DataInputStream(zrf.getInputStream(entry.mFileName));
                                    long timeCheckpoint = SystemClock.uptimeMillis();
                                    while (length > 0) {
                                        // Reads at most one buffer per pass: an entry of 600000
                                        // bytes is read as 262144, 262144 and 75712.
                                        int seek = (int)(length > buf.length ? buf.length : length);
                                        dis.readFully(buf, 0, seek);
                                        crc.update(buf, 0, seek);
                                        length -= seek;
                                        long currentTime = SystemClock.uptimeMillis();
                                        long timePassed = currentTime - timeCheckpoint;
                                        // Chunks finished within the same millisecond give no
                                        // speed sample, which also avoids dividing by zero. Their
                                        // bytes are not subtracted from totalBytesRemaining.
                                        if (timePassed > 0) {
                                            float currentSpeedSample = (float)seek / (float)timePassed;
                                            if (0 != averageVerifySpeed) {
                                                // Exponential moving average. After a first sample
                                                // of 262144 bytes in 100 ms (2621.44 bytes/ms), a
                                                // next sample of 1000 bytes/ms gives 0.005 × 1000 +
                                                // 0.995 × 2621.44 ≈ 2613.33.
                                                averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
                                            } else {
                                                averageVerifySpeed = currentSpeedSample;
                                            }
                                            totalBytesRemaining -= seek;
                                            // Estimated milliseconds left, from the bytes not yet
                                            // checked and the smoothed speed.
                                            timeRemaining = (long)((float)totalBytesRemaining / averageVerifySpeed);
                                            timeCheckpoint = currentTime;
                                        }
                                        // Checked after every chunk, so cancelling stops within
                                        // one buffer read.
                                        if (mCancelValidation) {
                                            return false;
                                        }
                                    }
                                    // A single mismatch fails the whole validation and leaves the
                                    // remaining entries and files unchecked.
                                    if (crc.getValue() != entry.mCRC32) {
                                        Log.e("LVLDL", "CRC does not match for entry: " + entry.mFileName);
                                        Log.e("LVLDL", "In file: " + entry.getZipFileName());
                                        return false;
                                    }
                                } finally {
                                    // Closes the entry stream also when the loop returns early on
                                    // cancel or mismatch.
                                    if (null != dis) {
                                        dis.close();
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Any open or read failure counts as a failed validation.
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }
            
            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                // Routes published progress to the same native display used during downloads.
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
                // On false (cancel, missing file, CRC mismatch or I/O error), nothing further is
                // started here.
                if (result) {
                    startLoadGame();
                }
                super.onPostExecute(result);
            }
        };
        // The single Object argument is ignored by doInBackground.
        validationTask.execute(new Object());
    }

    private void initializeDownloadUI() {
        // The stub delivers service callbacks to this object, but only after onStart connects it.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                SampleDownloaderService.class);
       
    }
    
    /**
     * Requires mainActivity to be set.
     */
    public void onCreate() {
        initializeDownloadUI();
        // Downloads when either file is missing or mis-sized; otherwise goes straight to CRC
        // validation.
        if (!expansionFilesDelivered()) {
            try {
                // The host's own launch intent is reused. FLAG_UPDATE_CURRENT updates any pending
                // intent already made for it, so the download notification can reopen the host.
                Intent launchIntent = mainActivity.getIntent();
                
                // Build PendingIntent used to open this activity from
                // Notification
                PendingIntent pendingIntent = PendingIntent.getActivity(mainActivity, 0,
                        launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Request to start the download
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
                        mainActivity, pendingIntent, SampleDownloaderService.class);
                
                // On a started download, a new stub replaces the one made at the top of onCreate.
                // On NO_DOWNLOAD_REQUIRED the first stub stays, and neither validation nor
                // startLoadGame is triggered here.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    // The DownloaderService has started downloading the
                    // files, show progress
                    initializeDownloadUI();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the package can't be found, no download is started.
                Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        } else {
            validateXAPKZipFiles();
        }
    }
    
    public void onStart() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(mainActivity);
        }
    }
    
    public void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(mainActivity);
        }
    }
    
    @Override
    public void onServiceConnected(Messenger m) {
        // The proxy wraps the service's Messenger. Passing the stub's own Messenger back lets the
        // service send state and progress updates to this client.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }
    
    @Override
    public void onDownloadStateChanged(int newState) {
        // The state is stored before the switch, so even STATE_COMPLETED, which returns early, is
        // recorded.
        setState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                paused = false;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                showDashboard = true;
                paused = false;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                break;
            case IDownloaderClient.STATE_COMPLETED:
                // Completion hands control to ThoiLoan.doReset and returns before the paused flag
                // is updated.
                ThoiLoan.doReset();
                return;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                showCellMessage = true;
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                break;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
                paused = true;
                showDashboard = false;
                break;
            default:
                paused = true;
                showDashboard = true;
                break;
        }
        
        // Every other state ends here. paused is true for paused, failed and unlisted states, and
        // false for idle, connecting, fetching and downloading.
        setButtonPausedState(paused);
    }
    
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        progress.mOverallTotal = progress.mOverallTotal;
        // Multiplies by 100 before dividing so integer division keeps the percent: 10485760 of
        // 44615733 bytes gives 1048576000 / 44615733 = 23.
        setPercent((int)(progress.mOverallProgress * 100 / progress.mOverallTotal));
        // Byte counts are floored to whole MiB, so that example shows 10 MB/ 42 MB (23%).
        setText(progress.mOverallProgress / 1024 / 1024 + " MB/ " + progress.mOverallTotal / 1024 / 1024 + " MB (" +(int)(progress.mOverallProgress * 100 / progress.mOverallTotal)+"%)");
    }

    protected void onDestroy() {
        // Only sets the cancel flag; a running validation task stops at its next chunk check.
        this.mCancelValidation = true;
    }
    
}
