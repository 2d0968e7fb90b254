/*
 * Captures the device log into one cache file by running logcat as a child process, and zips and
 * uploads that file on request. startGrabLog starts a task that clears the log buffer and copies
 * logcat output into the file until the process ends. startRestartLoop repeatedly waits, kills
 * that process, empties the file and starts a new capture. onReportLog starts upload tasks, capped
 * per reason. An upload stops capture, then zips and sends the file and keeps any new name the
 * server returns. It then empties the file and restarts capture if capture had been started.
 * Sections that reset the log file lock on the class object.
 */
package com.galtenor.yungame.weiduan.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ConditionVariable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.network.LogcatRes;
import com.galtenor.yungame.weiduan.http.Response;
import com.galtenor.yungame.weiduan.utils.YunGameApi;
import com.galtenor.yungame.weiduan.work.RunnableTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 采集logcat并保存到文件，按需打包上传
 * 可定时重启logcat采集
 */
public class SpaceMonitor {
    private static final String TAG = "lbclda:LogReport";
    private static SpaceMonitor sInstance;
    private final Context appContext;
    /**
     * Nothing here calls open(), so block() in RestartTask always runs to its timeout and works as
     * a plain sleep.
     */
    private final ConditionVariable restartSignal = new ConditionVariable();
    /**
     * stopGrabLog clears this flag to end RestartTask's loop; an upload sets it back to true
     * before capture restarts.
     */
    private final AtomicBoolean grabbing = new AtomicBoolean(true);
    private File logDir;
    private File logFile;
    private RunnableTask grabTask;
    private RunnableTask restartTask;
    private RunnableTask reportTask;
    /**
     * Per-reason request counts. They grow on every call, capped or not, and are never reset, so
     * the limits hold for the whole process.
     */
    private int fuUploadCount = 0;
    private int msUploadCount = 0;
    private int thirdUploadCount = 0;
    private Process logcatProcess;
    private String uuid;
    private int rid;

    private SpaceMonitor(Context context) {
        if (context != null && context.getApplicationContext() != null) {
            appContext = context.getApplicationContext();
        } else {
            appContext = context;
        }

        // Order matters: prepareLogFile and deleteOldZips both need logDir, which createLogDir
        // sets.
        createLogDir(context);
        prepareLogFile();
        deleteOldZips();
    }

    public static SpaceMonitor getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SpaceMonitor.class) {
                if (sInstance == null) {
                    sInstance = new SpaceMonitor(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * 上报日志，每种原因的上报次数有限
     *
     * @param reason 上报原因
     */
    public void onReportLog(int reason) {
        Log.d(TAG, "reportLog : " + reason
                + " FU count:" + fuUploadCount
                + " MS count:" + msUploadCount);

        // Reason 1 uploads only on its first request (count < 2), while reasons 2 and 3 upload on
        // their first two (count <= 2). A third reason-2 call raises the count to 3 and does
        // nothing else. Any other value only logs.
        if (reason == 1) {
            fuUploadCount++;
            if (fuUploadCount < 2) {
                reportTask = new RunnableTask(new UploadTask(fuUploadCount));
                reportTask.execute();
            }
        }

        if (reason == 2) {
            msUploadCount++;
            if (msUploadCount <= 2) {
                reportTask = new RunnableTask(new UploadTask(msUploadCount));
                reportTask.execute();
            }
        }

        if (reason == 3) {
            thirdUploadCount++;
            if (thirdUploadCount <= 2) {
                reportTask = new RunnableTask(new UploadTask(thirdUploadCount));
                reportTask.execute();
            }
        }
    }

    /**
     * 启动采集日志
     */
    public void startGrabLog() {
        Log.d(TAG, "startGrabLog");
        grabTask = new RunnableTask(new GrabLogTask());
        grabTask.execute();
    }

    private void clearLogcat() {
        Log.d(TAG, "clearLogcat");
        Runtime runtime = Runtime.getRuntime();
        try {
            // logcat -c empties the device log buffer; the started process is not waited for.
            runtime.exec("logcat -c");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存服务器返回的日志名称
     *
     * @param newName 新名称
     */
    private void saveServerName(String newName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("logServerName", newName).apply();
    }

    /**
     * dir is a parent path ending in a separator, and name becomes the entry name. A file is
     * written as one entry, and a directory recurses into its children with its name prefixed. An
     * empty directory gets one entry ending in the separator so it still appears in the archive.
     */
    private void addToZip(String dir, String name, ZipOutputStream zos) {
        if (zos == null) {
            return;
        }

        try {
            File file = new File(dir + name);
            if (file.isFile()) {
                ZipEntry zipEntry = new ZipEntry(name);
                FileInputStream in = new FileInputStream(file);
                zos.putNextEntry(zipEntry);
                int len;
                byte[] buffer = new byte[1024 * 4];
                while ((len = in.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
                zos.closeEntry();
                return;
            }

            String[] files = file.list();
            if (files == null) {
                return;
            }

            if (files.length <= 0) {
                ZipEntry zipEntry = new ZipEntry(name + File.separator);
                zos.putNextEntry(zipEntry);
                zos.closeEntry();
            }

            for (String file1 : files) {
                addToZip(dir + name + "/", file1, zos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 输出日志到文件。日志采集进程
     *
     * @param cmd 采集命令
     */
    private void runLogcatToFile(final String... cmd) {
        Process process;
        ProcessBuilder ps = new ProcessBuilder(cmd);
        ps.redirectErrorStream(true);
        OutputStream fo = null;
        try {
            process = ps.start();
            logcatProcess = process;
            // Opening without append truncates logFile, so each capture writes from the start of
            // the file.
            fo = new FileOutputStream(logFile);
            // Blocks until logcat's output ends, which happens when the process is destroyed, so
            // the task's thread is busy for the whole capture.
            copyStream(process.getInputStream(), fo);
            process.waitFor();
        } catch (Throwable ignored) {
        } finally {
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 准备log文件。以确保log文件可用
     */
    private void prepareLogFile() {
        File temp;
        try {
            if (logDir != null) {
                temp = new File(logDir, "lebian_weiduan.log");
                logFile = temp;
                // An existing file is deleted and created again so the next capture starts empty;
                // if the delete fails, the old file is left as it is.
                if (temp.exists()) {
                    Log.d(TAG, "log file already exit, delete it:" + temp.delete());
                    if (!temp.exists()) {
                        boolean newFile = temp.createNewFile();
                        Log.d(TAG, "create new log file:" + newFile);
                    }
                } else {
                    boolean newFile = temp.createNewFile();
                    Log.d(TAG, "log file not exit, create it:" + newFile);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void createLogDir(Context context) {
        // Reads getCacheDir from the argument, so the context must not be null.
        File temp = new File(context.getCacheDir().getPath() + "/weiduanlog");
        logDir = temp;
        if (!temp.exists()) {
            Log.d(TAG, "LogSaveDir not exit create it :" + temp.mkdirs());
        }
    }

    private void deleteOldZips() {
        File[] files = logDir.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }

        for (File temp : files) {
            // Any name ending in zip is removed, so archives left from earlier uploads do not pile
            // up.
            if (temp.getName().endsWith("zip")) {
                Log.d(TAG, "log zip file is exits, delete it:" + temp.delete());
            }
        }
    }

    /**
     * 停止日志采集
     */
    private void stopGrabLog() {
        Log.d(TAG, "stopGrabLog");
        // Clearing the flag before destroying the process keeps RestartTask from starting a new
        // capture when its wait ends.
        grabbing.set(false);
        if (logcatProcess != null) {
            logcatProcess.destroy();
        }
        if (restartTask != null) {
            restartTask.cancel(true);
        }
        if (grabTask != null) {
            grabTask.cancel(true);
        }
    }

    public File zipFolder(String srcFolder, String zipFileString) {
        Log.d(TAG, "ZipFolder : " + srcFolder + " zipFileString:" + zipFileString);
        File zipped = null;
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-HH-mm-ss");
        String reportTime = sdf.format(new Date());
        // For rid 7 and uuid abc the name is 7_abc_ followed by month-day-hour-minute-second and
        // .zip. The pattern has no year, and without a setReportIds call the name starts with
        // 0_null_.
        String zipName = rid + "_" + uuid + "_" + reportTime + ".zip";//拼接字符串

        ZipOutputStream zip = null;
        try {
            zipped = new File(zipFileString, zipName);
            zip = new ZipOutputStream(new FileOutputStream(zipped));
            File file = new File(srcFolder);
            String dir = file.getParent() + File.separator;
            String name = file.getName();
            addToZip(dir, name, zip);
            zip.finish();
            zip.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A null result makes UploadTask skip the upload and the file reset.
            return null;
        }

        return zipped;
    }

    public void startRestartLoop(int seconds) {
        restartTask = new RunnableTask(new RestartTask(seconds));
        restartTask.execute();
    }

    public void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read = 0;
        while (true) {
            read = in.read(buffer);
            if (read == -1) {
                break;
            }
            out.write(buffer, 0, read);
        }
    }

    public void setReportIds(String uuid, int rid) {
        this.uuid = uuid;
        this.rid = rid;
    }

    private class UploadTask implements Runnable {
        private final int attempt;

        public UploadTask(int attempt) {
            this.attempt = attempt;
        }

        @Override
        public void run() {
            synchronized (SpaceMonitor.class) {
                // stopGrabLog does not clear grabTask, so this is true after any earlier
                // startGrabLog call, and capture restarts after every such upload.
                boolean wasGrabbing = grabTask != null;
                if (attempt >= 1) {
                    stopGrabLog();
                }

                String srcFile = logFile.getPath();
                File zipFile = zipFolder(srcFile, logFile.getParent());
                if (zipFile != null && zipFile.exists()) {
                    //上传日志文件
                    Response response = YunGameApi.uploadLogcat(appContext, zipFile);
                    // Whether or not the upload succeeds, the zip is then deleted and the log file
                    // emptied; only the name update depends on success.
                    if (response.isSuccessful()) {
                        LogcatRes res = LogcatRes.fromJson((String) response.data());
                        if (res.getNewName() != null && !res.getNewName().isEmpty()) {
                            saveServerName(res.getNewName());
                        }
                    }
                    Log.d(TAG, "uploadZipLogFile response : " + response);
                    Log.d(TAG, "delete zip:" + zipFile.delete());

                    //上传日志后，再记录新日志文件
                    prepareLogFile();

                    //删除本地残留的zip文件
                    deleteOldZips();
                }

                if (wasGrabbing) {
                    // stopGrabLog cancelled the restart loop, and it is not started again here;
                    // only the capture task is.
                    grabbing.set(true);
                    startGrabLog();
                }
            }
        }
    }

    private class RestartTask implements Runnable {
        private final int seconds;

        private RestartTask(int seconds) {
            this.seconds = seconds;
        }

        @Override
        public void run() {
            // Each round waits seconds and kills the running logcat; while capture is still
            // wanted, it then empties the file and starts a new grab. With seconds 300, each round
            // blocks 300000 ms.
            while (grabbing.get()) {
                Log.d(TAG, "block " + seconds + " s");
                restartSignal.block(seconds * 1000);
                Log.d(TAG, "block out" + seconds + " s");

                // startGrabLog must already have created a logcat process by the end of the first
                // wait.
                logcatProcess.destroy();

                if (grabbing.get()) {
                    synchronized (SpaceMonitor.class) {
                        prepareLogFile();
                    }
                    startGrabLog();
                }

                clearLogcat();
            }
        }
    }

    private class GrabLogTask implements Runnable {
        @Override
        public void run() {
            // Clearing first keeps lines logged before this capture out of the file; -v threadtime
            // prefixes each line with date, time, process and thread ids, priority and tag.
            clearLogcat();
            runLogcatToFile("logcat", "-v", "threadtime");
        }
    }
}
