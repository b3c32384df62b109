/*
 * Hosts the Unity player as the Activity's whole content view and passes lifecycle, input and
 * activity-result events on to it and to the YXOCenter SDK. onCreate sets up device info and
 * QilePlugin and logs the signing key hash; only then does it create the player and hide the
 * system bars. On resume, the player resumes first, then landscape is reapplied and the SDK is
 * told. On destroy, the player stops before the SDK is told. Two static helpers read the
 * signing-certificate hash and look up resource ids by reflection.
 */
package com.alnenor.sdk.release;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.alnenor.sdk.game.QileDeviceInfoHelper;
import com.alnenor.sdk.open.QilePlugin;
import com.unity3d.player.UnityPlayer;
import com.minolia.overseas.YXOCenter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UnityPlayerActivity extends Activity
{
    protected UnityPlayer mUnityPlayer;
    private PowerManager.WakeLock screenLock;

    protected void onCreate(Bundle bundle)
    {
        
        QileDeviceInfoHelper.inst().init(getApplicationContext());
        // It must be requested before setContentView or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Runs before super.onCreate and before the player exists, so the SDK listener is
        // registered with this Activity ahead of any view.
        QilePlugin.inst().init(this);
        Log.e("地瓜hash",getKeyHash(this));

        super.onCreate(bundle);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        mUnityPlayer = new UnityPlayer(this);
        
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        // With false, API 19 and above always get the immersive flags here, unlike the focus path
        // below.
        hideSystemUI(false);
    }
    /**
     * Returns the Base64 SHA-1 digest of the app's signing certificate, or an empty string if the
     * package or algorithm lookup fails.
     */
    public static String getKeyHash(Activity activity)
    {
        String hash = "";

        try {

            // key hash of the signing certificate
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getApplicationContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // With several signatures, each pass overwrites hash, so only the last certificate's
            // digest is returned.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT turns a 20-byte SHA-1 digest into 28 characters plus a trailing
                // newline.
                hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("KeyHash:", "error " + e.toString());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e("KeyHash:", "error " + e.toString());
        }
        return hash;
    }
    /**
     * Runs QilePlugin.init again only where checkpermission is false, that is on API 23 or lower;
     * any exception is swallowed.
     */
    private void requestPermissions()
    {
        try {
            if (!checkpermission()){
                QilePlugin.inst().init(this);
            }
        }catch (Exception e){
            
        }

    }
    private boolean checkpermission()
    {
        Log.d("Build.VERSION.SDK_INT", Build.VERSION.SDK_INT + "");
        // True only above API 23: API 23 gives false, 24 gives true.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[]grantResults)
    {
        // Only the first result counts, and requestCode is ignored. An empty array leaves init
        // uncalled, while a grant runs init again and registers a new SDK listener.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            QilePlugin.inst().init(this);
        }

    }


    protected void onStart()
    {
        super.onStart();
    }

    protected void onRestart()
    {
        super.onRestart();
    }

    protected void onDestroy()
    {
        // The player quits before the Activity's own teardown, and the SDK is told last.
        mUnityPlayer.quit();
        super.onDestroy();
        YXOCenter.getInstance().onDestroy();
    }

    protected void onStop()
    {
        super.onStop();
    }

    protected void onPause()
    {
        super.onPause();
        
        mUnityPlayer.pause();

        if (screenLock != null)
            screenLock = null;
    }

    protected void onResume()
    {
        super.onResume();

        mUnityPlayer.resume();

        // Landscape is enforced again on every resume.
        if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // The SDK hears of the resume only after the player has resumed and landscape has been
        // requested.
        YXOCenter.getInstance().onResume(this);
    }

    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        
    }

    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        mUnityPlayer.configurationChanged(configuration);
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus reapplies the bars only below API 24: on API 21 the flags are set again,
        // while on API 28 hideSystemUI(true) does nothing.
        if (hasFocus)
            hideSystemUI(true);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_MULTIPLE goes straight to the player. Other key events pass through super,
        // which calls onKeyDown or onKeyUp below, and those inject them.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    private void hideSystemUI(boolean isWindowFocused)
    {
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // API 12 to 18 get a single raw visibility value, and API 19 and up get sticky immersive
        // mode with navigation and status bars hidden. API 11 or lower is left alone.
        if ((currentApiVersion > Build.VERSION_CODES.HONEYCOMB) && (currentApiVersion < Build.VERSION_CODES.KITKAT)) {
            getWindow().getDecorView().setSystemUiVisibility(8);
        } else if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            if (!isWindowFocused || (currentApiVersion < Build.VERSION_CODES.N)) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 10)
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Settings.canDrawOverlays(this);
            }
        }
        // Every result, whatever its request code, is handed to the SDK after super.
        YXOCenter.getInstance().onActivityResult(this, requestCode,resultCode,data);
    }

    /**
     * Finds className among the nested classes of resPackageName.R and returns the static int
     * field called name. For example, ("com.x", "string", "app_name") reads R$string.app_name.
     * Returns 0 when the class or field is absent or a listed exception occurs.
     */
    public static int getResourseIdByName(String resPackageName, String className, String name) {
        int id = 0;
        try {
            Class[] classes = Class.forName(resPackageName + ".R").getClasses();
            Class desireClass = null;
            for (int i = 0; i < classes.length; i++) {
                String nestedClassName = classes[i].getName();
                // The part after '$' is the nested class's simple name, so className must match it
                // exactly, such as "drawable".
                if (nestedClassName.split("\\$")[1].equals(className)) {
                    desireClass = classes[i];
                    break;
                }
            }
            if (null != desireClass) {
                // The field is static, so the object passed to getInt is ignored.
                id = desireClass.getField(name).getInt(desireClass);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return id;
    }
}
