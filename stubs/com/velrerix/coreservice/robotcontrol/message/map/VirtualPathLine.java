/*
 * Stand-in for the robot control service's message bean VirtualPathLine: the members this library calls.
 */
package com.velrerix.coreservice.robotcontrol.message.map;

public class VirtualPathLine {
    private String type;
    private float[] data;

    public void setType(String type) { this.type = type; }
    public float[] getData() { return data; }
    public void setData(float[] data) { this.data = data; }
}
