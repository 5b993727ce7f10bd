/*
 * Keeps one process-wide list of tagged subscribers. post can be called from any thread; it walks
 * the list and queues each matching callback on the main looper, so delivery is asynchronous even
 * when the poster is on the UI thread. A subscriber leaves the list only when its LifecycleOwner
 * context reaches ON_DESTROY.
 */
package lvbu.wang.francemobile.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 进程内的事件总线：按 tag 投递，订阅者在 UI 线程收到。
 * 订阅时的 context 若是 activity（LifecycleOwner），它销毁时订阅随之结束。
 */
public final class RxBusUtil {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * The copy-on-write list lets post iterate while other threads add or remove subscriptions.
     * Entries are matched by identity, so the same callback subscribed twice is delivered twice.
     */
    private static final List<Subscriber> SUBSCRIBERS = new CopyOnWriteArrayList<>();

    private RxBusUtil() {
    }

    public static void post(Object event, String tag) {
        for (Subscriber subscriber : SUBSCRIBERS) {
            if (subscriber.tag.equals(tag)) {
                HANDLER.post(() -> {
                    // 投递前已结束的订阅不再回调
                    if (SUBSCRIBERS.contains(subscriber)) {
                        subscriber.callback.onEvent(event);
                    }
                });
            }
        }
    }

    /**
     * 须在 UI 线程调用（如 onCreate 里）
     */
    @SuppressWarnings("unchecked")
    public static <B> void subscribeB(Context context, String tag, RxBusCallback<B> callback) {
        // This cast is unchecked. Every event posted under this tag must be a B, or the callback's
        // own cast fails with ClassCastException.
        Subscriber subscriber = new Subscriber(tag, (RxBusCallback<Object>) callback);
        SUBSCRIBERS.add(subscriber);
        // Lifecycle.addObserver must run on the main thread, hence the rule above. With any other
        // context, nothing here removes the subscriber.
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    SUBSCRIBERS.remove(subscriber);
                }
            });
        }
    }

    private static final class Subscriber {
        final String tag;
        final RxBusCallback<Object> callback;

        Subscriber(String tag, RxBusCallback<Object> callback) {
            this.tag = tag;
            this.callback = callback;
        }
    }
}
