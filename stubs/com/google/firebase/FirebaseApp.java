/* Stand-in for Firebase: no Firebase here. */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    public static FirebaseApp initializeApp(Context context) {
        Log.i("FirebaseApp", "initializeApp");
        return new FirebaseApp();
    }
}
