/*
 * Stand-in for the robot control service's message bean ReLocationMsg: the members this library calls.
 */
package com.velrerix.coreservice.robotcontrol.message.map;

public class ReLocationMsg {
    private final int type;
    private final float x;
    private final float y;
    private final float theta;

    public ReLocationMsg(int type, float x, float y, float theta) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.theta = theta;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getTheta() { return theta; }
}
