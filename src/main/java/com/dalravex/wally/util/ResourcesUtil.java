package com.dalravex.wally.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourcesUtil {

    public static Drawable getIconWithName(Context context , String name ){
        Drawable icon = null;
        if (name != null && name.length() != 0) {
            int identifier = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            if(identifier !=0){
                icon = context.getResources().getDrawable(identifier);
            }
        }
        return icon;
    }
}
