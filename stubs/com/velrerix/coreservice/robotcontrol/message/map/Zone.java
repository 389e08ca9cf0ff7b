/*
 * Stand-in for the robot control service's message bean Zone: the members this library calls.
 */
package com.velrerix.coreservice.robotcontrol.message.map;

public class Zone {
    private String type;
    private double[] data;
    private float speedLimit;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public double[] getData() { return data; }
    public void setData(double[] data) { this.data = data; }
    public void setSpeedLimit(float speedLimit) { this.speedLimit = speedLimit; }
}
