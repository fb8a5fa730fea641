package com.dalravex.wally.util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class FontsOverrideUtil {
    public static void replaceFonts(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Map<String, Typeface> newMap = new HashMap<>();

            newMap.put("sans-serif", Typeface.createFromAsset(context.getAssets(), "nexa_regular.otf"));
            newMap.put("serif", Typeface.createFromAsset(context.getAssets(), "nexa_bold.otf"));
            try {
                Field staticField = Typeface.class.getDeclaredField("sSystemFontMap");
                staticField.setAccessible(true);
                staticField.set(null, newMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Field staticField = Typeface.class
                        .getDeclaredField("SANS_SERIF");
                staticField.setAccessible(true);
                staticField.set(null, Typeface.createFromAsset(context.getAssets(),
                        "nexa_regular.otf"));

                staticField = Typeface.class
                        .getDeclaredField("SERIF");
                staticField.setAccessible(true);
                staticField.set(null, Typeface.createFromAsset(context.getAssets(),
                        "nexa_bold.otf"));


                // Also override DEFAULT & DEFAULT_BOLD
                staticField = Typeface.class
                        .getDeclaredField("DEFAULT");
                staticField.setAccessible(true);
                staticField.set(null, Typeface.createFromAsset(context.getAssets(),
                        "nexa_regular.otf"));

                staticField = Typeface.class
                        .getDeclaredField("DEFAULT_BOLD");
                staticField.setAccessible(true);
                staticField.set(null, Typeface.createFromAsset(context.getAssets(),
                        "nexa_bold.otf"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
