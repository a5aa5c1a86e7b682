/*
 * Sends debug and error messages to logcat in chunks, and can also append each message to a log
 * file. setLogInit picks the file and turns saving on. saveLog builds its File from filePath, so
 * setLogInit must run before saving is enabled. d and e use the same chunking loop and differ only
 * in the logcat level they write at.
 */
package com.bixolon.pdflib;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 디버그 로그 출력 및 저장
 */
public class LogService {
    public static String filePath = null;
    public static boolean isSaveLog = false;
    public static boolean isDebug = false;
    /**
     * Chunk size in characters, measured by String.length and substring, not in bytes.
     */
    private static final int MAX_LENGTH = 4048;

    /**
     * 로그 초기 설정
     *
     * @param isSaveLog true: file에도 로그 저장, false: logcat에만 로그 출력
     * @param filePath  로그 파일을 저장 할 장소
     **/
    public static void setLogInit(boolean isSaveLog, String filePath) {
        // With a null directory the file goes to the root of external storage. In both cases the
        // fixed file name BxlPdfLog.log is appended.
        if (filePath == null) {
            LogService.filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BxlPdfLog.log";
        } else {
            LogService.filePath = filePath + "/BxlPdfLog.log";
        }
        LogService.isSaveLog = isSaveLog;
    }

    public static int d(String tag, String message) {
        if (isSaveLog)
            saveLog(tag, message);

        // Example: a 10000-character message is written as 4048, 4048 and 1904 characters, and
        // 10000 is returned. If a logcat call returns 0 or less, the count of characters written
        // before that chunk is returned.
        if (message.length() > MAX_LENGTH) {
            int bytesToWritten = 0;
            while (bytesToWritten < message.length()) {
                int bytesToWrite;
                if ((message.length() - bytesToWritten) < MAX_LENGTH) {
                    bytesToWrite = message.length() - bytesToWritten;
                } else {
                    bytesToWrite = MAX_LENGTH;
                }
                String forward = message.substring(bytesToWritten, bytesToWritten + bytesToWrite);
                int result = Log.d(tag, forward);
                if (result <= 0)
                    return bytesToWritten;
                bytesToWritten += bytesToWrite;
            }
            return bytesToWritten;
        } else {
            return Log.d(tag, message);
        }
    }

    /**
     * Mirrors d exactly, but writes at the error level.
     */
    public static int e(String tag, String message) {
        if (isSaveLog)
            saveLog(tag, message);

        if (message.length() > MAX_LENGTH) {
            int bytesToWritten = 0;
            while (bytesToWritten < message.length()) {
                int bytesToWrite;
                if ((message.length() - bytesToWritten) < MAX_LENGTH) {
                    bytesToWrite = message.length() - bytesToWritten;
                } else {
                    bytesToWrite = MAX_LENGTH;
                }
                String forward = message.substring(bytesToWritten, bytesToWritten + bytesToWrite);
                int result = Log.e(tag, forward);
                if (result <= 0)
                    return bytesToWritten;
                bytesToWritten += bytesToWrite;
            }
            return bytesToWritten;
        } else {
            return Log.e(tag, message);
        }
    }

    /**
     * 로그를 파일로 저장
     */
    public static void saveLog(String tag, String message) {
        String data = tag + " : " + message;
        File fileLog = new File(filePath);
        // Creates any missing parent directories and then the file. An IOException is only
        // printed, and the append below is still attempted.
        if (!fileLog.exists()) {
            try {
                File parent = fileLog.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                fileLog.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The true flag opens the file in append mode, so earlier entries are kept. The writer is
        // closed after each message, which is written as one line.
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(fileLog, true))) {
            buf.append(data);
            buf.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
