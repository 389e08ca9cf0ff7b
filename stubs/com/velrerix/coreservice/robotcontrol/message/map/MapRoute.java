/*
 * Stand-in for the robot control service's message bean MapRoute: the members this library calls.
 */
package com.velrerix.coreservice.robotcontrol.message.map;

import java.util.ArrayList;

public class MapRoute {
    private String id;
    private String pointIds;
    private ArrayList<LogicMapPoint> points;

    public String getId() { return id; }
    public String getPointIds() { return pointIds; }
    public void setPoints(ArrayList<LogicMapPoint> points) { this.points = points; }
}
