/*
 * Stand-in for the robot control service's message bean QrcodePoint: the members this library calls.
 */
package com.velrerix.coreservice.robotcontrol.message.map;

public class QrcodePoint {
    private String id;
    private int keyFrameIndex;
    private double offestX;
    private double offestY;
    private double offsetTheta;
    private double x;
    private double y;
    private double theta;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getKeyFrameIndex() { return keyFrameIndex; }
    public void setKeyFrameIndex(int keyFrameIndex) { this.keyFrameIndex = keyFrameIndex; }
    public double getOffestX() { return offestX; }
    public void setOffestX(double offestX) { this.offestX = offestX; }
    public double getOffestY() { return offestY; }
    public void setOffestY(double offestY) { this.offestY = offestY; }
    public double getOffsetTheta() { return offsetTheta; }
    public void setOffsetTheta(double offsetTheta) { this.offsetTheta = offsetTheta; }
    public double getX() { return x; }
    public void setX(double x) { this.x = x; }
    public double getY() { return y; }
    public void setY(double y) { this.y = y; }
    public double getTheta() { return theta; }
    public void setTheta(double theta) { this.theta = theta; }
}
