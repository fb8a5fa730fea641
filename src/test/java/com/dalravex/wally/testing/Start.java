package com.dalravex.wally.testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the app in Robolectric, its host here, against the stand-in server, from the
 * launcher as a user meets it. After each step it prints what the screen shows and saves a picture
 * of it in target/screens/. Steps come from -Dwally.do, separated by ';':
 * "tap WORDS", "type FIELD = TEXT", "back", "wait SECONDS".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws IOException {
        StandIn.start();
        Host host = new Host();
        host.launch();
        host.run(3000);
        show(host, "start");
        String steps = System.getProperty("wally.do", "").trim();
        int n = 0;
        // An empty or unset property must yield no steps: "".split(";") would give one empty step,
        // which would fall to the unknown-step error.
        for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
            step = step.trim();
            if (step.startsWith("tap ")) {
                host.tap(step.substring(4).trim());
            } else if (step.startsWith("type ")) {
                // The limit of 2 keeps any '=' inside TEXT, so "type Name = a=b" types "a=b" into
                // "Name".
                String[] field = step.substring(5).split("=", 2);
                host.type(field[0].trim(), field[1].trim());
            } else if (step.equals("back")) {
                host.back();
            } else if (step.startsWith("wait ")) {
                // Seconds may be fractional, "wait 1.5" runs 1500 ms; continue skips the settle
                // time and the picture and leaves n unchanged, so step numbers count only the
                // other steps.
                host.run((long) (Double.parseDouble(step.substring(5).trim()) * 1000));
                continue;
            } else {
                throw new IllegalArgumentException("unknown step: " + step);
            }
            host.run(3000);
            show(host, ++n + " " + step);
        }
        host.finishAll();
    }

    /**
     * Counts pictures for the whole JVM, so each run names them 00.png, 01.png and so on from zero
     * again.
     */
    private static int shots;

    private static void show(Host host, String step) throws IOException {
        System.out.println("== " + step + ": " + (host.current() == null ? "(app ended)" : host.current().getClass().getSimpleName()));
        for (String text : host.texts()) {
            System.out.println("   " + text);
        }
        // With no current activity there is nothing to draw, so only the texts are printed.
        if (host.current() == null) {
            return;
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d.png", shots++));
        View root = host.windows().get(0);
        // Math.max(1, ...) keeps a root that is not laid out yet, width or height 0, from failing
        // bitmap creation; the white fill shows behind transparent views.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + png.getAbsolutePath());
    }
}
