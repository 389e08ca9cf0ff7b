/*
 * Stand-in for the robot control service's message bean Location: the members this library calls.
 */
package com.velrerix.coreservice.robotcontrol.message.map;

public class Location {
    private final Point position;
    private final float rotation;
    private final float theta;

    public Location(Point position, float rotation, float theta) {
        this.position = position;
        this.rotation = rotation;
        this.theta = theta;
    }

    public Point getPosition() { return position; }
    public float getTheta() { return theta; }
}
