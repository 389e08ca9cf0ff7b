package com.velrerix.umap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.velrerix.delivery.settings.provider.MapProvider;
import com.velrerix.umap.task.TaskDispathcer;
import com.velrerix.umap.test.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;

/**
 * Starts the library in its host, as the README says: the app from the manifest, TestActivity
 * (whose onCreate starts the robot SDK on its stand-in and sets UMapManager up), then the owner
 * role as the owner app's process would set it, then one click per button named in -Dclicks,
 * each printed as the screen logs it. -Drobot.maps names the folder of map archives the robot
 * stand-in starts with.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        Robolectric.setupContentProvider(MapProvider.class, "com.velrerix.delivery.settings.provider.mapprovider");
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        UMapManager.getInstance().init(app, null, true);
        System.out.println("TestActivity started; robot maps from " + System.getProperty("robot.maps"));

        int printed = 0;
        for (String button : System.getProperty("clicks", "").split(",")) {
            if (button.trim().isEmpty()) {
                continue;
            }
            System.out.println("== " + button.trim());
            activity.findViewById(app.getResources().getIdentifier(button.trim(), "id", app.getPackageName())).performClick();
            printed = printUntilAnswered(printed);
        }
    }

    /** Drives the main Looper until no task runs and the screen has logged nothing for a while. */
    private static int printUntilAnswered(int printed) throws InterruptedException {
        TaskDispathcer tasks = UMapManager.getInstance().getTaskDispathcer();
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 5 * 60 * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UMapManager");
            for (; printed < logs.size(); printed++) {
                String msg = logs.get(printed).msg.trim();
                if (msg.contains("TestActivity") || msg.startsWith("do") || msg.startsWith("setMap") || msg.startsWith("isPointOnRoadNetwork")) {
                    System.out.println(msg);
                }
                quietSince = System.currentTimeMillis();
            }
            boolean idle = tasks.getRunningCount() == 0 && tasks.queuedCallsCount() == 0;
            if (idle && System.currentTimeMillis() - quietSince > 500) {
                break;
            }
            Thread.sleep(20);
        }
        return printed;
    }
}
