/*
 * Robolectric tests for the data models and the bitmap encoder. Each builds objects straight from
 * JSON with a plain Gson, so field names act as keys. They check id fixing through nested
 * elements, the external-id scan, the encoder's row length for a partial final int, the Extras
 * default, and Point's type pick.
 */
package com.velrerix.umap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.velrerix.umap.data.Line;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.Point;
import com.velrerix.umap.utils.MapEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private final Gson gson = new Gson();

    @Test
    public void fixIdsFillsOnlyEmptyExternalIds() {
        // The null point entry checks that fixIds skips nulls. "kept" checks that a non-empty
        // external id survives. The group's nested point shows that nesting is reached.
        MapFileData data = gson.fromJson("{\"pointList\":[{\"id\":\"p1\"},{\"id\":\"p2\",\"externalId\":\"kept\"},null],"
                + "\"lineList\":[{\"id\":\"l1\",\"startPointId\":\"p1\",\"endPointId\":\"p2\"}],"
                + "\"groupList\":[{\"id\":\"g1\",\"pointList\":[{\"id\":\"p1\"}]}]}", MapFileData.class);
        data.fixIds();
        assertEquals("p1", data.getPointList().get(0).getExternalId());
        assertEquals("kept", data.getPointList().get(1).getExternalId());
        Line line = data.getLineList().get(0);
        assertEquals("l1", line.getExternalId());
        // Besides its own id, the line's fixIds is expected to fill its external end point id from
        // endPointId.
        assertEquals("p2", line.getExternalEndPointId());
        assertEquals("p1", data.getGroupList().get(0).getPointList().get(0).getExternalId());
    }

    @Test
    public void externalIdNullExistsLooksAtTheMapAndEveryElement() {
        // Every top-level external id is set, but the zone's nested point lacks one, so the scan
        // has to look inside the zone to return true.
        MapFileData data = gson.fromJson("{\"externalId\":\"m\",\"pointList\":[{\"id\":\"p1\",\"externalId\":\"p1\"}],"
                + "\"zoneList\":[{\"externalId\":\"z1\",\"pointList\":[{\"id\":\"p1\"}]}]}", MapFileData.class);
        assertTrue(data.externalIdNullExists());
        data.fixIds();
        assertFalse(data.externalIdNullExists());
        // fixIds never fills the map-level id, so blanking it makes the scan true again.
        data.setExternalId("");
        assertTrue(data.externalIdNullExists());
    }

    @Test
    public void bitmapToMapDataKeepsTheColumnsPastTheLastFullInt() {
        Bitmap bitmap = Bitmap.createBitmap(20, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFCDCDCD);
        int[][] data = MapEncoder.bitmapToMapData(bitmap);
        // A 20-pixel row yields two ints, so the pixels past the first full int are not dropped.
        // The value of that second int is pinned at 0xAA.
        assertEquals(2, data[0].length);
        assertEquals(0xAA, data[0][1]);
    }

    @Test
    public void palletSizeDefaultsTo32AndTheDefaultTypeIsTheFirstCode() {
        MapFileData data = gson.fromJson("{\"extras\":{}}", MapFileData.class);
        assertEquals(32, data.getExtras().getPalletSize());
        // The null is skipped, the empty code does not stop the search, and "charge" wins over the
        // later "qrcode".
        Point point = gson.fromJson("{\"contentList\":[null,{\"code\":\"\"},{\"code\":\"charge\"},{\"code\":\"qrcode\"}]}", Point.class);
        assertEquals("charge", point.getDefaulType());
    }
}
