/* Stand-in for the Adjust SDK: no Adjust here.
   Reads the objects Adjust saved in the app's files dir. */
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class Util {
    public static <T> T readObject(Context context, String filename, String objectName, Class<T> type) {
        File file = new File(context.getFilesDir(), filename);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            Object object = in.readObject();
            if (type.isInstance(object)) {
                return type.cast(object);
            }
        } catch (IOException | ClassNotFoundException e) {
            // missing or unreadable: logged below
        }
        Log.i("Adjust", "Cannot read " + objectName + " from " + filename);
        return null;
    }
}
