/*
 * Holds one point's origin coordinate as an int index plus three double offsets for x, y and
 * theta. Every field is a plain holder, and no value is converted or checked here.
 */
package com.velrerix.umap.data;

public class PointContentItem {
    private OriginCoordinate originCoordinate;

    public OriginCoordinate getOriginCoordinate() {
        return originCoordinate;
    }

    public void setOriginCoordinate(OriginCoordinate originCoordinate) {
        this.originCoordinate = originCoordinate;
    }

    /**
     * All four values are 0 until set, so a missing coordinate cannot be told apart from one at
     * index 0 with zero offsets.
     */
    public static class OriginCoordinate {
        private int keyFrame_index;
        private double offset_x;
        private double offset_y;
        private double offset_theta;

        public int getKeyFrame_index() {
            return keyFrame_index;
        }

        public void setKeyFrame_index(int keyFrame_index) {
            this.keyFrame_index = keyFrame_index;
        }

        public double getOffset_x() {
            return offset_x;
        }

        public void setOffset_x(double offset_x) {
            this.offset_x = offset_x;
        }

        public double getOffset_y() {
            return offset_y;
        }

        public void setOffset_y(double offset_y) {
            this.offset_y = offset_y;
        }

        public double getOffset_theta() {
            return offset_theta;
        }

        public void setOffset_theta(double offset_theta) {
            this.offset_theta = offset_theta;
        }
    }

}
