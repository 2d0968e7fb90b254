package host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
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
 * -Dscript=FILE (tap, type, key, wait, broadcast, shot), prints the log and the texts on screen,
 * and saves target/screen.png. Not a test: run it with mvn test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private static final String TAG = "Launcher";

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        try {
            RtmpServer.start(1935);
        } catch (java.io.IOException e) {
            System.out.println("rtmp end not started: " + e);
        }
        CloudServer.start();
        Application app = RuntimeEnvironment.getApplication();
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
                tap(find(words[1]));
                break;
            case "type":
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "key":
                key(words[1]);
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

    /** Extras as key=value, values typed as boolean, int, long or text. */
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
            } else {
                intent.putExtra(key, value);
            }
        }
    }

    /** Default shared preferences as key=value, typed as the extras are: settings made before the start. */
    private static void putPrefs(String prefs) {
        Intent values = new Intent();
        putExtras(values, prefs);
        if (values.getExtras() == null) {
            return;
        }
        android.content.SharedPreferences.Editor editor = android.preference.PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String key : values.getExtras().keySet()) {
            Object value = values.getExtras().get(key);
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else {
                editor.putString(key, String.valueOf(value));
            }
        }
        editor.apply();
    }

    private void launch(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        System.out.println("start " + component.getClassName());
        if (!stack.isEmpty()) {
            top().pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        controller.setup();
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
        long now = android.os.SystemClock.uptimeMillis();
        // as a person scrolls a control into sight before touching it
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        View root = view.getRootView();
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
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
