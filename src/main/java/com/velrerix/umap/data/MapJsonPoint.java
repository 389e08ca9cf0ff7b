/*
 * Holds one point for map.json: its id, its pose x, y and theta, a key-frame index, and an offset
 * pose. Only point_id can be read back; everything else is set from code and picked up by Gson
 * straight from the fields.
 */
package com.velrerix.umap.data;

/**
 * Gson model of one entry of map.json's "points" list. The field names are the JSON keys.
 */
public class MapJsonPoint {
    private String point_id;
    private double x;
    private double y;
    private double theta;
    /**
     * The mixed-case name is the JSON key as written, so keep the spelling exactly.
     */
    private int keyFrame_index;
    /**
     * Offsets that are never set stay 0, so Gson writes them as 0.0 rather than leaving them out.
     */
    private double offset_x;
    private double offset_y;
    private double offset_theta;

    public String getPoint_id() {
        return point_id;
    }

    public void setPoint_id(String point_id) {
        this.point_id = point_id;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setTheta(double theta) {
        this.theta = theta;
    }

    public void setKeyFrame_index(int keyFrame_index) {
        this.keyFrame_index = keyFrame_index;
    }

    public void setOffset_x(double offset_x) {
        this.offset_x = offset_x;
    }

    public void setOffset_y(double offset_y) {
        this.offset_y = offset_y;
    }

    public void setOffset_theta(double offset_theta) {
        this.offset_theta = offset_theta;
    }
}
