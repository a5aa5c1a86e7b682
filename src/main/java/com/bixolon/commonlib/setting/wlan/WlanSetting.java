/*
 * Sends WLAN settings and certificate files to a device through a ConnectivityManager, and reads
 * the WLAN settings back. Native methods build each command and also parse or check the device's
 * replies. Most public methods return 1006 when the manager is null or its state is not 2.
 * Exceptions are usually logged and turned into return codes. Certificate commands go through
 * sendThenCheckResponse, which writes once, reads one reply and turns the native check into 0 or
 * -1.
 */
package com.bixolon.commonlib.setting.wlan;

import com.bixolon.commonlib.connectivity.ConnectivityManager;
import com.bixolon.commonlib.log.LogService;
import com.bixolon.commonlib.setting.wlan.enums.certificate.pemfiletype.PemFileType;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class WlanSetting {
    private final static String TAG = "WlanSetting";

    /**
     * Serializes wlanInfo and wraps it, with its length, into a native set command. Returns the
     * write result, or 50 if anything throws.
     */
    public static long setWlanInfo(ConnectivityManager connectivityManager, WlanInfo wlanInfo) {
        if (connectivityManager == null || connectivityManager.getConnectionState() != 2) {
            return 1006L;
        }
        try {
            byte[] wlanInfoBuffer = wlanInfo.toByteBuffer().array();
            byte[] data = CreateWlanInfoSetCommand(wlanInfoBuffer, wlanInfoBuffer.length);
            long retcode = connectivityManager.write(data);
            return retcode;
        } catch (Exception e) {
            LogService.LogE(3, TAG, e.toString());
            return 50L;
        }
    }

    /**
     * Unlike the setters, a missing connection throws IllegalStateException here instead of
     * returning a code. A failed request write or any later exception gives null.
     */
    public static WlanInfo getWlanInfo(ConnectivityManager connectivityManager) {
        if (connectivityManager == null || connectivityManager.getConnectionState() != 2)
            throw new IllegalStateException("connectivity manager is null or not connected");
        else {
            try {
                byte[] data = CreateWlanInfoGetCommand();

                long retCode = connectivityManager.write(data);
                if (retCode != 0L) {
                    LogService.LogE(3, TAG, "GetWlanInfo request sending fail");
                    return null;
                }

                // The reply goes into a fixed 620-byte buffer, and each read's length is added
                // until the total reaches 620. For example, reads of 400 and then 220 bytes stop
                // the loop at 620.
                ByteBuffer wlanInfo = ByteBuffer.allocate(620);

                // the response may arrive in several parts, so read until the full size is collected
                int allSize = 0;
                byte[] read;
                while(allSize < 620){
                    read = connectivityManager.read(3000);
                    allSize+=read.length;
                    wlanInfo.put(read);
                }
                // The whole raw buffer is handed to the byte-array overload, which extracts the
                // settings natively.
                return getWlanInfo(wlanInfo.array());
            } catch (Exception e) {
                LogService.LogE(3, TAG, e.toString());
                return null;
            }
        }
    }

    /**
     * Needs no connection, so it can parse reply bytes that were collected earlier; the native
     * extractor's output builds the WlanInfo.
     */
    public static WlanInfo getWlanInfo(byte[] wlanInfoBuffer) {
        byte[] wlanInfoByte = GetWlanInfo(wlanInfoBuffer, wlanInfoBuffer.length);
        return new WlanInfo(wlanInfoByte);
    }

    /**
     * Gives 0 if the device reply passes the check, the write code if the write fails, and -1 for
     * a rejected reply or an exception.
     */
    public static long updateCertificateFile(ConnectivityManager connectivityManager) {
        try {
            byte[] data = CreateCertificateFileUpdateCommand();
            return sendThenCheckResponse(connectivityManager, data);
        } catch (Exception e) {
            LogService.LogE(3, TAG, e.toString());
            return -1L;
        }
    }

    public static long setPemCertificateFile(ConnectivityManager connectivityManager, WlanInfo wlanInfo, PemFileType pemFileType) {
        if (connectivityManager == null || connectivityManager.getConnectionState() != 2) {
            return 1006L;
        }
        byte[] certData = wlanInfo.getCertificateFile(pemFileType);
        // This check runs outside the try, so the IllegalArgumentException reaches the caller
        // rather than becoming -1.
        if (certData == null)
            throw new IllegalArgumentException("cannot found certificate data, set certificate pem file before sending");

        try {
            // The PemFileType supplies the command type byte that tells the native builder which
            // certificate this is.
            byte[] data = CreateCertificateFileSendCommand(certData, pemFileType.getCmdType(), certData.length);
            return sendThenCheckResponse(connectivityManager, data);
        } catch (Exception e) {
            LogService.LogE(3, TAG, e.toString());
            return -1L;
        }
    }

    public static long setBinaryCertificateFile(ConnectivityManager connectivityManager, WlanInfo wlanInfo) {
        if (connectivityManager == null || connectivityManager.getConnectionState() != 2) {
            return 1006L;
        }
        byte[] certData = wlanInfo.getTotalCertificateBinFile();
        if (certData == null)
            throw new IllegalArgumentException("cannot found certificate data, set certificate bin file before sending");

        // The native side splits the binary certificate into several commands, each sent and
        // acknowledged separately.
        ArrayList<byte[]> datas = GetCertificateFileCommands(certData, certData.length);
        if (datas.isEmpty())
            throw new IllegalArgumentException("cannot found certificate data, check your binary file again");
        try {
            for (byte[] data : datas) {
                long retCode;
                retCode = sendThenCheckResponse(connectivityManager, data);
                // The commands are sent in list order. The first nonzero code stops the loop and
                // is returned, so the remaining commands are not sent.
                if (retCode != 0) return retCode;
            }
            return 0L;
        } catch (Exception e) {
            LogService.LogE(3, TAG, e.toString());
            return -1L;
        }
    }

    /**
     * Any nonzero write code is passed back unchanged. Otherwise one reply is read with a 3000
     * timeout and checked natively, and exceptions are left to the callers' catch blocks.
     */
    private static long sendThenCheckResponse(ConnectivityManager connectivityManager, byte[] data) {
        long retCode = connectivityManager.write(data);
        if (retCode != 0)
            return retCode;
        byte[] response = connectivityManager.read(3000);

        // check if data is correct
        boolean isCorrect = CheckResponse(response, response.length);
        return isCorrect ? 0 : -1;
    }

    private static native byte[] CreateWlanInfoSetCommand(byte[] wlanInfoData, int wlanInfoLen);

    private static native byte[] CreateWlanInfoGetCommand();

    private static native byte[] GetWlanInfo(byte[] wlanInfoData, int wlanInfoLen);

    private static native byte[] CreateCertificateFileUpdateCommand();

    private static native byte[] CreateCertificateFileSendCommand(byte[] certData, byte cmdType, int certSize);

    private static native ArrayList<byte[]> GetCertificateFileCommands(byte[] binCertData, int binCertSize);

    private static native boolean CheckResponse(byte[] responseData, int dataLen);
}
