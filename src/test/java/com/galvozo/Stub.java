package com.galvozo;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvozo.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the one stub server of this class loader, main-looper waiting and view lookup. */
public final class Stub {
    private static StubServer server;

    /** Started before any app class reads galvozo.server. */
    public static synchronized StubServer server() {
        try {
            if (server == null) server = StubServer.start(new File("target/galvozo-mobile.apk"));
            return server;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Starts an activity as Android would: stub server first, and the manifest's content providers
     * created (Robolectric creates them only on first use; Picasso.get() needs its PicassoProvider).
     */
    public static <A extends Activity> A launch(Class<A> start) {
        server();
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.galvozo.mobile.com.squareup.picasso").close();
        return Robolectric.buildActivity(start).setup().get();
    }

    /** Runs the main looper, its clock following real time, until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (ok.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out");
    }

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out, null);
        return out;
    }

    /** The first visible TextView whose text equals s, or null. */
    public static TextView find(View root, String s) {
        List<TextView> hits = withText(root, s);
        return hits.isEmpty() ? null : hits.get(0);
    }

    /** Clicks the button that shows text s, else the nearest clickable parent of that text. */
    public static void click(View root, String s) {
        List<TextView> hits = withText(root, s);
        if (hits.isEmpty()) throw new AssertionError("not on screen: " + s + " in " + texts(root));
        View v = hits.get(0);
        for (TextView t : hits) if (t.isClickable()) { v = t; break; }
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    private static List<TextView> withText(View root, String s) {
        List<TextView> hits = new ArrayList<>();
        for (TextView t : textViews(root)) if (t.getText().toString().equals(s)) hits.add(t);
        return hits;
    }

    /** The visible TextViews (EditTexts included), in screen order. */
    public static List<TextView> textViews(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, new ArrayList<>(), views);
        return views;
    }

    /** The first view of the given type in the tree, or null. */
    public static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    public static boolean shows(View root, String s) {
        for (String t : texts(root)) if (t.contains(s)) return true;
        return false;
    }

    private static void collect(View v, List<String> out, List<TextView> views) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (!t.isEmpty()) out.add(t);
            if (views != null) views.add((TextView) v);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out, views);
    }
}
