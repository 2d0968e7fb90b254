package tv.danmaku.ijk.media.player;

import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ijkplayer's IjkMediaPlayer (native FFmpeg player, not on Maven Central), with only
 * the members this app calls. It plays no media: it checks the URL, keeps the options and the
 * output surface, and once started counts video frames at 30 fps for getCurrentVideoFrameSeq, as
 * the player reports rendered frames.
 */
public class IjkMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;

    /** Loads the player's native libraries; a null loader means the default one. */
    public interface IjkLibLoader {
        void loadLibrary(String libName);
    }

    private static final int FPS = 30;
    private static boolean sLoaded;

    private final Map<String, Long> options = new HashMap<>();
    private Surface surface;
    private String dataSource;
    private int audioStreamType = -1;
    private boolean prepared;
    private long startedAt = -1;
    private int framesBeforePause;
    private boolean released;

    /**
     * Loads nothing here; ijkplayer loads its native libraries.
     */
    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
        synchronized (IjkMediaPlayer.class) {
            if (!sLoaded) {
                Log.i(TAG, "libraries loaded (stand-in, nothing to load)");
                sLoaded = true;
            }
        }
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setDisplay(SurfaceHolder holder) {
        setSurface(holder == null ? null : holder.getSurface());
    }

    /**
     * Plain file paths throw here; ijkplayer plays them.
     */
    public void setDataSource(String path) throws IOException {
        checkNotReleased();
        URI uri;
        try {
            uri = new URI(path);
        } catch (Exception e) {
            throw new IOException("invalid data source: " + path, e);
        }
        if (uri.getScheme() == null || uri.getHost() == null) {
            throw new IOException("invalid data source: " + path);
        }
        dataSource = path;
    }

    public void setAudioStreamType(int streamType) {
        audioStreamType = streamType;
    }

    /**
     * Prepares at once without callback here; ijkplayer prepares in background, then calls
     * OnPreparedListener.
     */
    public void prepareAsync() {
        checkNotReleased();
        if (dataSource == null) {
            throw new IllegalStateException("prepareAsync without a data source");
        }
        prepared = true;
        Log.i(TAG, "prepared " + dataSource + " surface=" + (surface != null) + " audioStream="
                + audioStreamType + " options=" + options);
    }

    public void start() {
        checkNotReleased();
        if (!prepared) {
            throw new IllegalStateException("start before prepareAsync");
        }
        if (startedAt < 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    public void stop() {
        framesBeforePause = getCurrentVideoFrameSeq();
        startedAt = -1;
    }

    public void release() {
        stop();
        surface = null;
        released = true;
    }

    /** Frames shown so far: none without a surface, else elapsed play time times the fps. */
    public int getCurrentVideoFrameSeq() {
        if (startedAt < 0 || surface == null) {
            return framesBeforePause;
        }
        return framesBeforePause + (int) ((SystemClock.elapsedRealtime() - startedAt) * FPS / 1000);
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("player released");
        }
    }
}
