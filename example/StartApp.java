import android.app.Dialog;
import android.os.Looper;

import com.alnenor.sdk.open.QilePlugin;
import com.alnenor.sdk.release.UnityPlayerActivity;
import com.minolia.overseas.YXOCenter;
import com.minolia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the stand-in server, the launcher activity under Robolectric, and the game's first
 * call. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer();
        System.setProperty("yxo.server", server.url());
        System.setProperty("yxo.rsa.key", server.publicKey());
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // the SDK's requests run on their own threads and answer on the main looper
        for (int i = 0; i < 200 && YXOCenter.getInstance().getStatus() == YXOCenter.Status.Default; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // the game's part
        QilePlugin.inst().login(false);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("qilesdk")) {
                System.out.println("SDK listener: " + item.msg);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Open dialog: " + (dialog != null && dialog.isShowing() ? dialog.getClass().getSimpleName() : "none"));
        server.stop();
    }
}
