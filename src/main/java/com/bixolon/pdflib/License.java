/*
 * Runs license certification against the native PDF library. getInstance creates the shared
 * singleton and the response queue. certifyLicense (step 1) and sendResult (step 2) each start a
 * fresh LicenseSeverTask on the AsyncTask thread pool, then block for up to five seconds waiting
 * for a reply string on the shared queue. A non-empty reply is handed to nativeSetResult, and its
 * value is returned; -1 means no reply arrived. The static block loads both native libraries when
 * the class is first initialized, and every native method relies on that load having worked.
 */
package com.bixolon.pdflib;

import android.os.AsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class License {
    private static final String TAG = License.class.getName();

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private static volatile License license;
    /**
     * This one queue is handed to every task that sendData starts, and sendData polls it for the
     * reply.
     */
    private static LinkedBlockingQueue<String> responsQueue;
    /**
     * Step number passed to the task: 1 for certifyLicense and 2 for sendResult. It must be set
     * before sendData reads it.
     */
    public int nSetp;
    private LicenseSeverTask licenseSeverTask;

    /***
     * Library Load
     */
    static {
        try {
            System.loadLibrary("bxlpdf"); //Bixolon Pdf C++ Library
            System.loadLibrary("bxlpdf-jni"); //Bixolon Pdf JNI Library
            LogService.d(TAG, "--> Load libraries complete(License)");
        } catch (UnsatisfiedLinkError e) { //Native libraries failed to load
            LogService.e(TAG, "Native libraries failed to load - " + e);
        }
    }

    public static License getInstance() {
        if (license == null) {
            synchronized (License.class) {
                if (license == null) {
                    license = new License();
                    LogService.d(TAG, "Starting Bixolon PDF Library V2.0.0");
                }
            }
        }
        // The queue is only created here, so callers must call getInstance before certifyLicense
        // or sendResult can poll it.
        if (responsQueue == null) {
            responsQueue = new LinkedBlockingQueue<>();
        }
        return license;
    }

    /**
     * Sets the Java-side logging flag and the native-side flag together, so both layers log in the
     * same way.
     */
    public static void InitDebug(boolean isDebug) {
        LogService.isDebug = isDebug;
        nativeIsDebug(isDebug);
    }

    private static native void nativeIsDebug(boolean isDebug);

    public void setIsLicenseKey(boolean value) {
        nativeSetIsLicenseKey(value);
    }

    private native void nativeSetIsLicenseKey(boolean value);

    public boolean isLicenseKey() {
        return nativeIsLicenseKey();
    }

    private native boolean nativeIsLicenseKey();

    /**
     * Certify License
     *
     * @param key
     */
    public int certifyLicense(String key) {
        if (LogService.isDebug) {
            LogService.d(TAG, "++ certifyLicense() ++");
        }
        // Stays -1 when the five-second wait ends with nothing (sendData returns null) or the
        // reply is an empty string.
        int nRet = -1;
        nSetp = 1;
        // Step 1 always sends false as the result flag.
        String strRevData = sendData(key, false);
        if (strRevData == null) {
            return nRet;
        }
        if (strRevData != null && strRevData.length() > 0) {
            nRet = nativeSetResult(strRevData);
        }
        if (LogService.isDebug) {
            LogService.d(TAG, "++ certifyLicense() nRet: " + nRet + " ++");
        }
        licenseSeverTask.onCancelled();

        return nRet;
    }

    /**
     * Send result to server
     *
     * @param key
     * @param result
     */
    public int sendResult(String key, boolean result) {
        if (LogService.isDebug) {
            LogService.d(TAG, "++ sendResult(result" + result + ") ++");
        }
        int nRet = -1;
        nSetp = 2;
        // Step 2 forwards the caller's result flag to the task together with the key.
        String strRevData = sendData(key, result);
        if (strRevData == null) {
            return nRet;
        }
        if (strRevData.length() > 0) {
            nRet = nativeSetResult(strRevData);
        }

        if (LogService.isDebug) {
            LogService.d(TAG, "++ certifyLicense() nRet: " + nRet + " ++");
        }

        licenseSeverTask.onCancelled();
        return nRet;
    }

    /***
     * Send data to server
     *
     * @param key LicenseKey
     */
    private String sendData(String key, boolean result) {
        if (LogService.isDebug) {
            LogService.d(TAG, "++ sendData(result : " + result + ") ++");
        }
        // A task from an earlier call is cancelled if it has not finished, then dropped, so a new
        // task is created for each request.
        if (licenseSeverTask != null) {
            if (LogService.isDebug) {
                LogService.d(TAG, "--> licenseSeverTask.getStatus(): " + licenseSeverTask.getStatus());
            }
            if (licenseSeverTask.getStatus() != AsyncTask.Status.FINISHED) {
                licenseSeverTask.onCancelled();
            }
            licenseSeverTask = null;
        }

        licenseSeverTask = new LicenseSeverTask(responsQueue, key, nSetp, result);
        licenseSeverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        String revData = null;
        try {
            // poll returns null if nothing arrives within 5000 ms. On interruption the stack trace
            // is printed and null is still returned.
            revData = responsQueue.poll(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (LogService.isDebug) {
            LogService.d(TAG, "--> revData : " + revData);
        }
        return revData;
    }

    private native int nativeSetResult(String licenseData);
}
