/*
 * Looks up resource ids by type and name in the app's own package at run time rather than through
 * compile-time constants, and reads strings through those ids.
 */
package com.minolia.proguard;

import android.content.Context;

public class ResourceUtils {

    /**
     * Each known type string maps to the resource type of the same name. An unknown type, or a
     * name that is not found, leaves the result at 0. At most one branch matches, because the type
     * strings differ.
     */
    public static int getIdentifier(Context context, String type, String name) {
        int result = 0;
        if ("anim".equals(type)) {
            result = context.getResources().getIdentifier(name, "anim", context.getPackageName());
        }
        if ("layout".equals(type)) {
            result = context.getResources().getIdentifier(name, "layout", context.getPackageName());
        }
        if ("drawable".equals(type)) {
            result = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            // A drawable lookup falls back to mipmap when getIdentifier returns 0, and a mipmap
            // lookup falls back to drawable, so an icon is found in either folder.
            if (result <= 0) {
                result = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
            }
        }
        if ("mipmap".equals(type)) {
            result = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
            if (result <= 0) {
                result = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            }
        }
        if ("id".equals(type)) {
            result = context.getResources().getIdentifier(name, "id", context.getPackageName());
        }
        if ("style".equals(type)) {
            result = context.getResources().getIdentifier(name, "style", context.getPackageName());
        }
        if ("attr".equals(type)) {
            result = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        }
        if ("styleable".equals(type)) {
            result = context.getResources().getIdentifier(name, "styleable", context.getPackageName());
        }
        if ("string".equals(type)) {
            result = context.getResources().getIdentifier(name, "string", context.getPackageName());
        }
        if ("color".equals(type)) {
            result = context.getResources().getIdentifier(name, "color", context.getPackageName());
        }
        if ("dimen".equals(type)) {
            result = context.getResources().getIdentifier(name, "dimen", context.getPackageName());
        }
        if ("raw".equals(type)) {
            result = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        }
        if ("array".equals(type)) {
            result = context.getResources().getIdentifier(name, "array", context.getPackageName());
        }

        return result;
    }

    /**
     * An unknown name gives id 0. Context.getString cannot resolve that id and throws instead of
     * returning null.
     */
    public static String getString(Context context, String name) {
        return context.getString(getIdentifier(context, "string", name));
    }

}
