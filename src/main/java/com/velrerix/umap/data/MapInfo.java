/*
 * Plain model of a map's name, owner, floor, size in cells, resolution and origin. The origin is a
 * double array read as x, y and theta. The origin getters return 0 for a null or short array. Each
 * origin setter first calls initOrigin, so the array always has room for all three values before
 * one is written.
 */
package com.velrerix.umap.data;

public class MapInfo {

    /**
     * 地图名
     */
    private String mapName;
    /**
     * 地图所有者ID
     */
    private int ownerId;
    /**
     * 楼层编号
     */
    private int floorNum;
    /**
     * 楼层名称
     */
    private String floorName;
    /**
     * 地图宽
     */
    private int width;
    /**
     * 地图高
     */
    private int height;
    /**
     * 地图分辨率
     */
    private double resolution;
    /**
     * 地图原点
     */
    private double[] origin;

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public int getFloorNum() {
        return floorNum;
    }

    public void setFloorNum(int floorNum) {
        this.floorNum = floorNum;
    }

    public String getFloorName() {
        return floorName;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public double getResolution() {
        return resolution;
    }

    public void setResolution(double resolution) {
        this.resolution = resolution;
    }

    public double[] getOrigin() {
        return origin;
    }

    public void setOrigin(double[] origin) {
        this.origin = origin;
    }

    /**
     * Returns 0 when origin is null or empty. For example, {} gives 0 and {4.2} gives 4.2.
     */
    public double getOriginX() {
        return origin != null && origin.length >= 1 ? origin[0] : 0D;
    }

    /**
     * Makes sure origin has at least three slots and keeps the values already there. For example,
     * null becomes {0, 0, 0} and {1.5, 2.0} becomes {1.5, 2.0, 0}. An array of length 3 or more is
     * left as it is. When the array is replaced, an array earlier passed to setOrigin no longer
     * sees later writes.
     */
    public void initOrigin() {
        if (origin == null) {
            origin = new double[3];
        } else if (origin.length < 3) {
            double[] tmp = new double[3];
            System.arraycopy(origin, 0, tmp, 0, origin.length);
            origin = tmp;
        }
    }

    /**
     * initOrigin runs first so that writing index 0 cannot fail on a null or empty array.
     */
    public void setOriginX(double originX) {
        initOrigin();
        origin[0] = originX;
    }

    public double getOriginY() {
        return origin != null && origin.length >= 2 ? origin[1] : 0D;
    }

    public void setOriginY(double originY) {
        initOrigin();
        origin[1] = originY;
    }

    /**
     * Theta needs all three slots, so {1, 2} gives 0.
     */
    public double getOriginTheta() {
        return origin != null && origin.length >= 3 ? origin[2] : 0D;
    }

    public void setOriginTheta(double originTheta) {
        initOrigin();
        origin[2] = originTheta;
    }


}
