/*
 * Runs TestActivity under Robolectric. One case builds it and checks that every request button and
 * the test image view are in the inflated layout. The other case clicks the version button and
 * waits for the success line in the UMapManager log. installSampleMap and app are inherited from
 * MapTestSupport.
 */
package com.velrerix.umap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.Button;
import android.widget.ImageView;

import com.velrerix.umap.test.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest extends MapTestSupport {

    @Test
    public void opensWithAllButtons() {
        // setup() runs the activity through create, start and resume, so the layout is inflated
        // before the lookups below.
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        int[] ids = {R.id.btn_zip, R.id.btn_unzip, R.id.btn_read_all, R.id.btn_write_all, R.id.btn_download,
                R.id.btn_upload, R.id.btn_delete, R.id.btn_upgrade, R.id.btn_get_map_info, R.id.btn_get_points,
                R.id.btn_get_points_by_type, R.id.btn_get_point, R.id.btn_get_groups, R.id.btn_get_routes,
                R.id.btn_get_route, R.id.btn_get_md5, R.id.btn_get_extras, R.id.btn_get_version,
                R.id.btn_get_pallet, R.id.btn_set_map, R.id.btn_point_on_road};
        for (int id : ids) {
            // findViewById gives null for an id that is not in the inflated layout, so any absent
            // button fails the case here.
            assertNotNull(activity.<Button>findViewById(id));
        }
        assertNotNull(activity.<ImageView>findViewById(R.id.iv_test));
    }

    @Test
    public void aButtonDoesItsRequest() {
        installSampleMap();
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The manager is initialised after the activity is set up and before the click, in that
        // order.
        UMapManager.getInstance().init(app, null, true);
        activity.findViewById(R.id.btn_get_version).performClick();
        // Polls for at most 60 seconds of wall-clock time. Each pass idles the main looper so that
        // callbacks posted to it run and can write their log line.
        long end = System.currentTimeMillis() + 60000;
        // The loop ends early once a UMapManager message contains the full success text with the
        // TestActivity prefix. The two spaces after getVersion must match the logged text exactly.
        while (System.currentTimeMillis() < end && ShadowLog.getLogsForTag("UMapManager").stream()
                .noneMatch(log -> log.msg.contains("TestActivity getVersion  onSuccess: 2"))) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This check looks only for the text without the TestActivity prefix, so after a timeout
        // it still passes if such a line was logged.
        assertTrue(ShadowLog.getLogsForTag("UMapManager").stream().anyMatch(log -> log.msg.contains("getVersion  onSuccess: 2")));
    }
}
