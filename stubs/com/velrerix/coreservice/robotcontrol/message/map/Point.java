/*
 * Stand-in for the robot control service's message bean Point: the members this library calls.
 */
package com.velrerix.coreservice.robotcontrol.message.map;

public class Point {
    private final float x;
    private final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }
    public float getY() { return y; }
}
