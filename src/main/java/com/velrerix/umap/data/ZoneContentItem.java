/*
 * Gson target for zone content JSON; a missing limit_speed field leaves it 0.
 */
package com.velrerix.umap.data;

public class ZoneContentItem {
    private float limit_speed;

    public float getLimit_speed() {
        return limit_speed;
    }

    public void setLimit_speed(float limit_speed) {
        this.limit_speed = limit_speed;
    }
}
