package com.selnevia.crma;

import android.content.Context;
import android.os.Environment;

import com.selnevia.crma.ui.MainActivity;
import com.selnevia.crma.util.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Appends each message as a line to the log file; reads and writes to it are serialised through
 * one read-write lock.
 */
public class LoggerService {

    private Context context;
    private String fileName = "CRMA_Log.txt";
    private String dirName = "CRMA";

    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock writeLock = readWriteLock.writeLock();
    private final Lock readLock = readWriteLock.readLock();

    public LoggerService(Context c) {
        this.context = c;
    }

    /**
     * Convenience function to write the log messages into a file
     *
     * @param tag    - a string to be contained in the log message
     * @param detail - a string to be contained in the log message
     */
    public void writeLogs(String tag, String detail) {
        String data = prepareMessage(tag, detail);

        writeLogsToFile(data);
    }

    /**
     * Prepare the log message as a string
     *
     * @param tag    -  a string to be contained in the log message
     * @param detail -  a string to be contained in the log message
     * @return returns message to store — time :: tag : detail
     */
    private String prepareMessage(String tag, String detail) {
        Date currentTime = Calendar.getInstance().getTime();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String time = df.format(currentTime);

        // Example: "2024-01-02 13:05:09 :: Sync : done", with the time taken from the device clock
        // and zone.
        return time + " :: " + tag + " : " + detail;
    }

    /**
     * Write the log message in the file
     *
     * @param data - the string to be written to the log file
     */
    private void writeLogsToFile(String data) {
        // The write lock keeps retrieveLogs from reading a half-written file; it is released in
        // finally even when opening or writing fails.
        writeLock.lock();
        try {
            // Without write-storage permission the message is silently dropped.
            if (MainActivity.isWriteStoragePermissionGranted(context)) {
                // FileOutputStream opens in append mode, so each message is added as its own line.
                try (FileOutputStream fileOutputStream = new FileOutputStream(getLogFile(), true)) {
                    fileOutputStream.write((data + "\n").getBytes());
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Read the logs from the file
     */
    public String retrieveLogs() {
        String logs = "";
        readLock.lock();
        try {
            // Without read-storage permission, or if the file is missing, the result is an empty
            // string rather than null.
            if (MainActivity.isReadStoragePermissionGranted(context)) {
                StringBuilder buffer = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new FileReader(getLogFile()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        // readLine strips line endings, so each line is re-terminated with "\n",
                        // including the last one.
                        buffer.append(line + "\n");
                    }
                } catch (IOException e) {
                }
                logs = buffer.toString();
            }
        } finally {
            readLock.unlock();
        }

        return logs;
    }

    /**
     * Delete the logs
     */
    public void deleteLogsFile() {
        // Runs outside the lock, so it can race with a write in progress.
        File file = getLogFile();
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Creates the CRMA folder under the Documents directory on first use; only the folder is
     * created here, not the file.
     */
    public File getLogFile() {
        String docsPath = FileHelper
                .getInstance()
                .getExternalStorageDirectory(Environment.DIRECTORY_DOCUMENTS)
                .getAbsolutePath();
        File f = new File(docsPath, dirName);
        if(!f.exists()) {
            f.mkdir();
        }

        return new File(f, fileName);
    }

}
