/*
 * Stand-in for the Android host's own part, for Robolectric runs (the start harness and the tests).
 * Robolectric records the activities and services the app starts but carries none of them out; this
 * class does that part and nothing more: it creates and starts the recorded services, starts the
 * recorded activities (pausing the one below, destroying finished ones), idles the main looper, and
 * draws a screen into a PNG.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class AndroidHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Every activity started, in order. */
    public final List<Activity> reached = new ArrayList<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's MAIN/LAUNCHER activity and carries out what it starts. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new IllegalStateException("no launcher activity in the manifest");
        main.setClassName(app(), found.get(0).activityInfo.name);
        return start(main);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = top();
            if (!below.get().isFinishing()) below.pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        controller.setup();
        reached.add(controller.get());
        follow();
        return controller.get();
    }

    /** Idles the main looper for the given time, then carries out what was started meanwhile. */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        follow();
    }

    /** Carries out the services and activities started so far, and destroys finished activities. */
    public void follow() {
        ShadowApplication shadowApp = shadowOf(app());
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = shadowApp.getNextStartedService()) != null) {
                startService(service);
                changed = true;
            }
            // Robolectric hands out the newest start first; start them in the order they were made
            List<Intent> started = new ArrayList<>();
            for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) started.add(0, i);
            for (Intent activity : started) {
                if (activity.getComponent() == null) {
                    ResolveInfo info = app().getPackageManager().resolveActivity(activity, 0);
                    if (info == null || info.activityInfo == null) continue; // outside the app: nothing to run
                    activity.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                }
                start(activity);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    boolean wasTop = i == stack.size() - 1;
                    c.pause().stop().destroy();
                    stack.remove(i);
                    if (wasTop && !stack.isEmpty()) top().restart().resume();
                    changed = true;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) {
                c = Robolectric.buildService(cls, intent).create();
                services.put(cls, c);
            }
            c.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running service of that class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        return c == null ? null : (T) c.get();
    }

    public ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current() {
        return stack.isEmpty() ? null : (T) top().get();
    }

    /** Lays out and draws the activity's window at 480x800 and saves it as a PNG. */
    public static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
