package host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galtenor.cloudapp.player.ShadowZMCAPlayerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host stand-in: plays Android's part in starting a program under Robolectric.
 * Starts the stand-in servers, launches the activity named by -Dactivity (default: the manifest's
 * MAIN/LAUNCHER), with launch extras from -Dextras=key=value,..., runs the user script of
 * -Dscript=FILE (tap, tapat, type, key, rotate, wait, broadcast, cloud, call, answer, shot), prints
 * the log (also to target/logcat.txt, for the logcat stand-in in stubs/host/bin) and the texts on
 * screen, and saves target/screen.png. Not a test: run it with mvn test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private static final String TAG = "Launcher";

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // The log also goes to target/logcat.txt, appended, so that "logcat -c" may empty it.
        File logcat = new File("target/logcat.txt");
        logcat.delete();
        final FileOutputStream log = new FileOutputStream(logcat, true);
        ShadowLog.stream = new java.io.PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) throws java.io.IOException {
                System.out.write(b);
                log.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws java.io.IOException {
                System.out.write(b, off, len);
                log.write(b, off, len);
            }
        }, true);
        try {
            RtmpServer.start(1935);
        } catch (java.io.IOException e) {
            System.out.println("rtmp end not started: " + e);
        }
        CloudServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Providers are created here, after the application already exists, unlike Android, which
        // creates a process's content providers before it calls Application.onCreate.
        createProviders(app);
        putPrefs(System.getProperty("prefs", ""));
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent().setClassName(app, name);
        }
        putExtras(intent, System.getProperty("extras", ""));
        launch(intent);
        String script = System.getProperty("script", "");
        if (!script.isEmpty()) {
            BufferedReader reader = new BufferedReader(new FileReader(script));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                step(line);
                settle(100);
            }
            reader.close();
        } else {
            settle(1000);
        }
        printTexts();
        printPreferences();
        shot("target/screen.png");
    }

    private void step(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "tap":
                View view = find(words[1]);
                // n taps in a row, as close together as a quick finger's
                for (int i = words.length > 2 ? Integer.parseInt(words[2]) : 1; i > 0; i--) {
                    tap(view);
                }
                break;
            case "tapat":
                tapAt(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                break;
            case "type":
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "key":
                key(words[1]);
                break;
            case "rotate":
                rotate(Integer.parseInt(words[1]));
                break;
            case "wait":
                settle(Long.parseLong(words[1]));
                break;
            case "broadcast":
                Intent intent = new Intent(words[1]);
                if (words.length > 2) {
                    putExtras(intent, words[2], "\\s+(?=[\\w.]+=)");
                }
                RuntimeEnvironment.getApplication().sendBroadcast(intent);
                break;
            case "cloud":
                // the game in the cloud sends a message of its own to the app
                ShadowZMCAPlayerController.lastDevice().report(line.substring(6).trim());
                break;
            case "call":
                call(words[1], words.length > 2 ? words[2] : "");
                break;
            case "answer":
                answer(words[1].equals("ok"));
                break;
            case "shot":
                shot(words[1]);
                break;
            default:
                // the cloud device's own requests, by name (ShadowZMCAPlayerController.Device.request)
                ShadowZMCAPlayerController.Device device = ShadowZMCAPlayerController.lastDevice();
                if (device == null || !device.request(line)) {
                    throw new IllegalArgumentException("unknown script line: " + line);
                }
        }
    }

    /** Extras as key=value, values typed as boolean, int, long (1L), float (0.5) or text. */
    private static void putExtras(Intent intent, String extras) {
        putExtras(intent, extras, ",");
    }

    /** The same, with the pairs split where separator matches (a broadcast's values may hold commas). */
    private static void putExtras(Intent intent, String extras, String separator) {
        for (String pair : extras.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else if (value.matches("-?\\d+L")) {
                intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
            } else if (value.matches("-?\\d+\\.\\d+")) {
                intent.putExtra(key, Float.parseFloat(value));
            } else {
                intent.putExtra(key, value);
            }
        }
    }

    /**
     * Shared preferences as [file:]key=value (no file: the default preferences), typed as the extras
     * are: settings made before the start.
     */
    private static void putPrefs(String prefs) {
        Intent values = new Intent();
        putExtras(values, prefs);
        if (values.getExtras() == null) {
            return;
        }
        for (String pair : values.getExtras().keySet()) {
            Object value = values.getExtras().get(pair);
            int colon = pair.indexOf(':');
            String key = pair.substring(colon + 1);
            android.content.SharedPreferences.Editor editor = colon < 0
                    ? android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    : RuntimeEnvironment.getApplication().getSharedPreferences(pair.substring(0, colon), 0).edit();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else {
                editor.putString(key, String.valueOf(value));
            }
            editor.apply();
        }
    }

    private void launch(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        System.out.println("start " + component.getClassName());
        if (!stack.isEmpty()) {
            // The covered activity is only paused, never stopped, unlike Android, which also stops
            // an activity once a full-screen one hides it.
            top().pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        controller.create();
        if (controller.get().isFinishing()) {
            // as Android does, an activity that finishes in onCreate is never started
            System.out.println("finish " + component.getClassName());
            controller.destroy();
            if (!stack.isEmpty()) {
                top().resume();
            }
            return;
        }
        stack.add(controller);
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /** Lets the main looper run for ms of both real and clock time, following started and finished activities. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            followActivities();
            printToast();
            printBrightness();
            for (View root : windows()) {
                printWebLoads(root);
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private int toasts;

    /** The text of a toast shown since the last look (a reused toast shows its latest text). */
    private void printToast() {
        if (org.robolectric.shadows.ShadowToast.shownToastCount() > toasts) {
            toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
            System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }

    private float brightness = -1f;

    /** The screen brightness that the top activity's window asks for, when it changes (below 0: the system's). */
    private void printBrightness() {
        if (!stack.isEmpty() && top().get().getWindow().getAttributes().screenBrightness != brightness) {
            brightness = top().get().getWindow().getAttributes().screenBrightness;
            System.out.println("brightness: " + brightness);
        }
    }

    private final java.util.Map<View, String> webLoads = new java.util.HashMap<>();

    /** What a web view on screen was last asked to load, when it changes. */
    private void printWebLoads(View view) {
        if (view instanceof android.webkit.WebView) {
            String url = shadowOf((android.webkit.WebView) view).getLastLoadedUrl();
            if (url != null && !url.equals(webLoads.put(view, url))) {
                System.out.println("web: " + url);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printWebLoads(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void followActivities() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = started.getComponent();
            if (component == null) {
                component = started.resolveActivity(app.getPackageManager());
            }
            // An activity of another package is only printed and never started, unlike Android,
            // which starts it when some installed app resolves the intent.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                System.out.println("started outside the app: " + started);
                continue;
            }
            started.setComponent(component);
            launch(started);
        }
        while (!stack.isEmpty() && top().get().isFinishing()) {
            ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
            System.out.println("finish " + gone.get().getClass().getName());
            gone.pause().stop().destroy();
            if (!stack.isEmpty()) {
                top().resume();
            }
        }
    }

    /** Creates the manifest's content providers, as Android does when the app's process starts. */
    private static void createProviders(Application app) throws Exception {
        android.content.pm.ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers;
        for (android.content.pm.ProviderInfo info : providers == null ? new android.content.pm.ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(android.content.ContentProvider.class))
                    .create(info);
        }
    }

    /** Every shared preferences file of the app, key by key. */
    private static void printPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        String[] files = new File(app.getDataDir(), "shared_prefs").list();
        System.out.println("--- preferences ---");
        for (String file : files == null ? new String[0] : files) {
            String name = file.replaceAll("\\.xml$", "");
            for (java.util.Map.Entry<String, ?> entry : new java.util.TreeMap<String, Object>(
                    app.getSharedPreferences(name, 0).getAll()).entrySet()) {
                System.out.println("pref " + name + ": " + entry.getKey() + "=" + entry.getValue());
            }
        }
    }

    /** The root views of every window on screen, bottom first. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = new ArrayList<>();
        for (View view : (List<View>) views.get(instance)) {
            if (view.getVisibility() == View.VISIBLE) {
                roots.add(view);
            }
        }
        // An activity's own window lies below the dialogs it shows, also when it is added after
        // them (a dialog shown in onResume).
        for (int i = 0; i < roots.size(); i++) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) roots.get(i).getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                for (int j = 0; j < i; j++) {
                    if (((WindowManager.LayoutParams) roots.get(j).getLayoutParams()).token == params.token) {
                        roots.add(j, roots.remove(i));
                        break;
                    }
                }
            }
        }
        return roots;
    }

    private static View find(String idName) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalStateException("no view on screen with id " + idName);
    }

    /** A finger down and up at the middle of the view, given to its window as a screen touch. */
    private static void tap(View view) {
        // as a person scrolls a control into sight before touching it
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A tap at a point of the screen as shot() draws it, given to the topmost window there. */
    private static void tapAt(float x, float y) throws Exception {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            float left = (roots.get(0).getWidth() - root.getWidth()) / 2f;
            float top = (roots.get(0).getHeight() - root.getHeight()) / 2f;
            if (x >= left && x < left + root.getWidth() && y >= top && y < top + root.getHeight()) {
                touch(root, x - left, y - top);
                return;
            }
        }
        throw new IllegalStateException("no window at " + x + "," + y);
    }

    /** A finger down and up at a point of a window. */
    private static void touch(View root, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /**
     * Turns the phone to 0, 90, 180 or 270 degrees: the display's rotation and size, and the new
     * configuration for the activity on top (onConfigurationChanged, or recreated where its
     * manifest entry does not take the change).
     */
    private void rotate(int degrees) throws Exception {
        RuntimeEnvironment.setQualifiers(degrees % 180 == 0 ? "+port" : "+land");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(degrees / 90);
        top().configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }

    /** Calls a public method of the activity on top, as the game engine does; arguments typed as the extras are. */
    private void call(String name, String rest) throws Exception {
        Activity activity = top().get();
        for (java.lang.reflect.Method method : activity.getClass().getMethods()) {
            int count = method.getParameterTypes().length;
            String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+", Math.max(count, 1));
            if (!method.getName().equals(name) || words.length != count) {
                continue;
            }
            Object[] args = new Object[count];
            for (int i = 0; i < count; i++) {
                Intent typed = new Intent();
                putExtras(typed, "arg=" + words[i], "\n");
                args[i] = typed.getExtras().get("arg");
            }
            Object result = method.invoke(activity, args);
            if (method.getReturnType() != void.class) {
                System.out.println(name + " returned " + result);
            }
            return;
        }
        throw new IllegalArgumentException("no public method " + name + " taking " + rest);
    }

    /**
     * The other app answers the last activity started for a result (ok), or is left with back
     * (cancel): the permission controller grants what is asked, the camera writes a JPEG where
     * EXTRA_OUTPUT points, the gallery gives a picture's file URI.
     */
    private void answer(boolean ok) throws Exception {
        ShadowActivity activity = shadowOf(top().get());
        ShadowActivity.IntentForResult last = null;
        ShadowActivity.IntentForResult next;
        while ((next = activity.getNextStartedActivityForResult()) != null) {
            last = next;
        }
        if (last == null) {
            throw new IllegalStateException("no activity started for a result");
        }
        Intent asked = last.intent;
        Intent data = null;
        // Every permission asked for is granted with no dialog, and the results array holds only
        // zeros (PERMISSION_GRANTED), unlike Android, where the user grants or denies each one.
        if (ok && android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) {
            String[] names = asked.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            data = new Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]);
        } else if (ok && MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
            picture(new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), "camera");
        } else if (ok && Intent.ACTION_PICK.equals(asked.getAction())) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gallery.jpg");
            picture(file, "gallery");
            data = new Intent().setData(Uri.fromFile(file));
        }
        System.out.println("answer " + (ok ? "ok" : "cancel") + " to " + asked + (data == null ? "" : ": " + data));
        activity.receiveResult(asked, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** A picture with a word on it, saved as a JPEG file. */
    private static void picture(File file, String word) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(48);
        canvas.drawText(word, 40, 140, paint);
        file.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        stream.close();
    }

    private static void key(String name) throws Exception {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
        // Keys go to the topmost window that takes focus (a float window does not).
        List<View> roots = windows();
        View root = roots.get(roots.size() - 1);
        for (int i = roots.size() - 1; i >= 0; i--) {
            ViewGroup.LayoutParams params = roots.get(i).getLayoutParams();
            if (!(params instanceof WindowManager.LayoutParams)
                    || (((WindowManager.LayoutParams) params).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                root = roots.get(i);
                break;
            }
        }
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void printTexts() throws Exception {
        System.out.println("--- texts on screen ---");
        for (View root : windows()) {
            printTexts(root);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("text: " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /** Draws every window, bottom first, into one picture. */
    private static void shot(String file) throws Exception {
        List<View> roots = windows();
        if (roots.isEmpty()) {
            Log.w(TAG, "nothing on screen");
            return;
        }
        View base = roots.get(0);
        int width = Math.max(1, base.getWidth());
        int height = Math.max(1, base.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : roots) {
            int save = canvas.save();
            // Each window is centred on the first one whatever its gravity or position, unlike
            // Android, which places a window by its layout params; tapAt assumes the same
            // placement.
            canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        File out = new File(file);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        FileOutputStream stream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("saved " + out.getPath());
    }
}
