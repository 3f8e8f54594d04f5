package com.galvozo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: the stub server, then the app's start screen (-Dapp=mobile, the default, or
 * -Dapp=tv) under Robolectric; prints the texts on screen and writes target/<app>-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        System.out.println("stub server: " + Stub.server().base);
        boolean tv = "tv".equals(System.getProperty("app"));
        Class<? extends Activity> start = tv ? com.galvozo.tv.ui.MainActivity.class : com.galvozo.mobile.ui.MainActivity.class;
        Activity a = Stub.launch(start);
        View root = a.getWindow().getDecorView();
        try {
            Stub.await(() -> Stub.texts(root).stream().anyMatch(t -> t.startsWith("共 ") || t.startsWith("线路")));
        } finally {
            for (String t : Stub.texts(root)) System.out.println("screen: " + t);
        }
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        String png = "target/" + (tv ? "tv" : "mobile") + "-start.png";
        try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: " + png);
    }
}
