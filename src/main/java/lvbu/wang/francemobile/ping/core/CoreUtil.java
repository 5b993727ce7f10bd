/*
 * Keeps a process-wide ordered stack of live activities, oldest at index 0 and newest on top;
 * every method is synchronized on the class, so it can be called from any thread.
 */
package lvbu.wang.francemobile.ping.core;

import android.app.Activity;

import java.util.Stack;

/**
 * Activity 栈管理。AbstractActivity 和 BaseActivity 都会 add/remove 同一个 activity，所以重复的不再入栈
 */
public final class CoreUtil {

    private static final Stack<Activity> activityStack = new Stack<>();

    private CoreUtil() {
    }

    public static synchronized void addActivity(Activity activity) {
        // contains relies on Activity's identity equals, so the same instance is never pushed
        // twice; the check is linear in stack size.
        if (!activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    public static synchronized void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * 栈顶的 activity，栈空时为 null
     */
    public static synchronized Activity getCurrentActivity() {
        return activityStack.isEmpty() ? null : activityStack.lastElement();
    }

    /**
     * 结束栈顶以外的所有 activity
     */
    public static synchronized void killLastActivity() {
        while (activityStack.size() > 1) {
            // The oldest entry leaves the stack before finish() runs, so a later removeActivity
            // for it finds nothing and does nothing.
            activityStack.remove(0).finish();
        }
    }
}
