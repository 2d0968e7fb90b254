/*
 * Receives remote documents in chunks and writes each into its own file under the app's private
 * docs folder, keyed by a session id from the stream session. startDocSession checks the request
 * and opens the output file. onDocData appends chunks, which must arrive in strict offset order.
 * The finish and close methods release streams, and the finish path tells the remote side the
 * session ended. Every public method that changes the session map first takes that map's monitor.
 * A shared progress value drives a horizontal progress dialog, which a self-reposting runnable
 * refreshes every 500 ms on the presenter's handler.
 */
package com.galtenor.yungame.weiduan.model;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.yungame.weiduan.beans.game.FileWriteTask;
import com.galtenor.yungame.weiduan.flags.GlobalFlags;
import com.galtenor.yungame.weiduan.presenter.GamePresenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DocViewManager {
    private static final boolean debugEnabled = GlobalFlags.enabled;
    /**
     * Open downloads by session id; this map is also the lock object for every method that touches
     * session state.
     */
    private final HashMap<Integer, FileWriteTask> docSessions = new HashMap<>();
    private final GamePresenter presenter;
    /**
     * Set by the first startDocSession, so the docs folder is wiped only once for each manager.
     */
    private boolean docDirCreated = false;
    /**
     * Session whose document is currently being viewed; -1 means none.
     */
    private int activeSessionId = -1;
    private ProgressDialog progressDialog = null;
    /**
     * Download percentage shared with progressUpdater; any value of 100 or more makes the updater
     * dismiss the dialog and stop reposting.
     */
    private int progress = 0;
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reaching 100 is the only way this loop ends, which is why the error paths below set
            // progress to 100.
            if (progress >= 100) {
                getProgressDialog().dismiss();
            } else {
                getProgressDialog().show();
                getProgressDialog().setProgress(progress);
                presenter.getHandler().postDelayed(this, 500);
            }
        }
    };


    public DocViewManager(GamePresenter presenter){
        this.presenter = presenter;
    }

    /**
     * Builds a name that no open session already uses; an empty path becomes
     * remote-<session>-<handle>. Suffixes build on the current candidate, so if a.pdf and a.pdf-1
     * are both open the result is a.pdf-1-2. Only open sessions are checked, not files already on
     * disk.
     */
    private String makeUniqueFileName(String path, int docSessionId, int handle) {
        if (TextUtils.isEmpty(path)) {
            path = "remote-" + docSessionId + "-" + handle;
        }
        int i = 1;
        String pathWithSuffix = path;
        // keep appending a numbered suffix until no open session uses the name
        for (boolean foundDupName = true; foundDupName; ) {
            foundDupName = false;
            for (Map.Entry<Integer, FileWriteTask> entry : docSessions.entrySet()) {
                if (entry.getValue().path.equals(pathWithSuffix)) {
                    foundDupName = true;
                    pathWithSuffix = pathWithSuffix + "-" + i;
                    i++;
                    break;
                }
            }

        }

        return pathWithSuffix;
    }

    public int getActiveSessionId(){
        return activeSessionId;
    }

    /**
     * Appends one chunk to the session's file. A chunk is accepted only if its handle matches the
     * one given at start and its offset equals the bytes written so far, so chunks must arrive in
     * order with no gaps or repeats.
     */
    public void onDocData(int docSessionId, int handle, long offset,
                           boolean activeView, byte[] data) {
        if (presenter.getStreamController().getSession() == null) {
            Log.w("lbclda:YunDoc", "no session exist");
            return;
        }


        synchronized (docSessions) {
            // An unknown session id gets an end event flagged as ended by the client.
            if (!docSessions.containsKey(docSessionId)) {
                Log.w("lbclda:YunDoc", "no doc view session " + docSessionId + " exist");
                presenter.getStreamController().getSession().sendRemoteDocViewSessionEndEvent(docSessionId, true);
                return;
            }
            FileWriteTask doc = docSessions.get(docSessionId);
            // An out-of-order chunk sends an end event to the remote side, stops the progress
            // dialog and shows a toast.
            if (doc != null &&
                    (doc.channel != handle || doc.offset != offset)) {
                progress = 100;
                Log.w("lbclda:YunDoc", "invalid state in doc view session " + docSessionId
                        + ", doc.mHandle=" + doc.channel + ", doc.mOffset=" + doc.offset
                        + ", handle=" + handle + ", offset=" + offset);
                presenter.getStreamController().getSession().sendRemoteDocViewSessionEndEvent(docSessionId, true);
                showToast("error in receive doc file");
                return;
            }

            boolean error = false;
            if (doc != null) {
                try {
                    doc.output.write(data);
                } catch (IOException e) {
                    Log.w("lbclda:YunDoc", "failed to write data to temp doc file:"+e.toString());
                    error = true;
                }
            }
            // A failed write closes and removes the session and shows a toast.
            if (error) {
                progress = 100;
                finishSessionLocked(presenter.getStreamController().getSession(), docSessionId, true, "error in save doc file", true);
                return;
            }
            if (doc != null) {
                doc.offset += data.length;
            }

            if (doc != null){
                // Example: 5 MiB written of a 20 MiB document gives 25. The float cast avoids
                // integer division, which would stay at 0 until the last chunk.
                progress = (int) ((float) doc.offset / doc.length * 100);
            }


            // A chunk flagged as the active view ends any previously active session without a
            // toast, makes this session the active one and forces the dialog to close on its next
            // tick.
            if (activeView) {
                if (activeSessionId != -1) {
                    finishSessionLocked(presenter.getStreamController().getSession(), activeSessionId,
                            false, "new doc view session started", false);
                }
                activeSessionId = docSessionId;
                progress = 100;
            }
        }
    }

    /**
     * Opens a new download. The request is refused, with an end event sent back, when the id is
     * already in use, the MIME type is empty or the length is outside 1 to 52428800 bytes (50
     * MiB).
     */
    public void startDocSession(int docSessionId, int handle, String path, long length, String mime) {
        if (presenter.getStreamController().getSession() == null) {
            Log.w("lbclda:YunDoc", "no session exist");
            return;
        }

        synchronized (docSessions) {
            // The first start on this manager empties the docs folder, dropping any files left
            // over from earlier runs.
            if (!docDirCreated) {
                clearDirectory(getDocDir());
                docDirCreated = true;
            }

            if (docSessions.containsKey(docSessionId)) {
                Log.w("lbclda:YunDoc", "viewSession " + docSessionId + " has already exist");
                presenter.getStreamController().getSession().sendRemoteDocViewSessionEndEvent(docSessionId, true);
                return;
            }
            if (TextUtils.isEmpty(mime)) {
                Log.w("lbclda:YunDoc", "invalid mime");
                presenter.getStreamController().getSession().sendRemoteDocViewSessionEndEvent(docSessionId, true);
                return;
            }
            if (length <= 0 || length > 50*1024*1024) {
                Log.w("lbclda:YunDoc", "invalid doc size:" + length);
                presenter.getStreamController().getSession().sendRemoteDocViewSessionEndEvent(docSessionId, true);
                return;
            }
            String pathWithSuffix = makeUniqueFileName(path, docSessionId, handle);
            FileOutputStream output = null;
            try {
                // getDocDir ends with a slash, so the name is appended directly. A name containing
                // .. or separators can resolve somewhere else, and isInsideDocDir rejects that.
                File file = new File(getDocDir() + pathWithSuffix);
                if (!isInsideDocDir(file)) {
                    Log.w("lbclda:YunDoc", "doc path outside doc dir: " + pathWithSuffix);
                } else {
                    // A false result means the file already existed; FileOutputStream then
                    // truncates it, so writing still starts from zero.
                    if (!file.createNewFile()){
                        Log.w("lbclda:YunDoc", "createNewFile " + file.getPath() + " fail");
                    }
                    output = new FileOutputStream(file);
                }
            } catch (IOException e) {
                Log.w("lbclda:YunDoc", "failed to create temp doc file "
                        + pathWithSuffix + ":"+e.toString());
            }
            // output stays null both for a path outside the folder and for an I/O failure, so this
            // one check covers both cases.
            if (output == null) {
                presenter.getStreamController().getSession().sendRemoteDocViewSessionEndEvent(docSessionId, true);
                return;
            }
            FileWriteTask doc = new FileWriteTask(handle, pathWithSuffix, length, mime, output);
            docSessions.put(docSessionId, doc);

            //start save processing timer.
            progress = 0;
            // Removing before posting keeps a single updater loop running even when sessions start
            // back to back.
            presenter.getHandler().removeCallbacks(progressUpdater);
            presenter.getHandler().post(progressUpdater);
        }
    }

    /**
     * Closes the stream and drops the entry but leaves the file on disk; callers must hold the
     * docSessions lock.
     */
    private void closeDocSession(int docSessionId) {
        if (!docSessions.containsKey(docSessionId)) {
            return;
        }
        FileWriteTask doc = docSessions.get(docSessionId);
        if (doc != null && doc.output != null) {
            try {
                doc.output.close();
            } catch (IOException ignored) {
            }
        }
        docSessions.remove(docSessionId);
    }

    /**
     * Caller must hold the docSessions lock. The end event is sent only when a stream session
     * exists, and msg is shown as a toast only when toast is true and msg is non-empty.
     */
    private void finishSessionLocked(ZMCAPlayerController.Session c, int docSessionId, boolean endByClient, String msg, boolean toast) {
        Log.i("lbclda:YunDoc", "finishDocSessionLocked(docSessionId=" + docSessionId + ", canceled=" + endByClient + ", reason=" + msg + ")");
        closeDocSession(docSessionId);
        if (c != null) {
            c.sendRemoteDocViewSessionEndEvent(docSessionId, endByClient);
        }
        if (!TextUtils.isEmpty(msg) && toast) {
            showToast(msg);
        }
    }

    public void finishActiveSession(){
        // The -1 check is made before the lock is taken. The active session is then ended without
        // a toast and cleared.
        if (activeSessionId != -1) {
            synchronized (docSessions) {
                finishSessionLocked(presenter.getStreamController().getSession(), activeSessionId, false, "doc view activity finished", false);
                activeSessionId = -1;
            }
        }
    }

    /**
     * Closes every stream and empties the map, but sends no end events and does not reset
     * activeSessionId.
     */
    public void closeAllSessions(){
        synchronized (docSessions) {
            //close any save stream.
            for (Map.Entry<Integer, FileWriteTask> entry : docSessions.entrySet()) {
                FileWriteTask docPage = entry.getValue();
                if (docPage != null) {
                    if (docPage.output != null) {
                        try {
                            docPage.output.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
            docSessions.clear();
        }
    }

    /**
     * Creates the folder if it is missing and deletes the files in it.
     */
    private void clearDirectory(String path) {
        File file = new File(path);

        if (!file.exists()) {
            file.mkdirs();
        }
        if (file.isDirectory()) {
            File[] list = file.listFiles();
            if (list != null) {
                // Only direct children are removed; File.delete fails on a non-empty subfolder,
                // and that failure is only logged.
                for (File child : list) {
                    if (!child.delete()) {
                        Log.w("lbclda:YunDoc", "failed to delete file:" + child.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Returns the progress dialog, creating it on first use.
     */
    private ProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(presenter.getContext());
            progressDialog.setTitle("Downloading remote doc files");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // A max of 100 matches progress, which is kept as a percentage.
            progressDialog.setMax(100);
        }
        return progressDialog;
    }

    private void showToast(final String message) {
        // The toast is built and shown when the presenter's handler runs this post, not on the
        // calling thread.
        presenter.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(presenter.getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String getDocDir() {
        return presenter.getContext().getFilesDir() + "/docs/";
    }

    private boolean isInsideDocDir(File file) throws IOException {
        // The trailing separator keeps a sibling such as a docs2 folder from passing the prefix
        // test. Canonical paths resolve .. and links first, so a name like ../x fails the test.
        String base = new File(getDocDir()).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
}
