/*
 * Stand-in for the robot control service's message bean LogicMapPoint: the members this library calls.
 */
package com.velrerix.coreservice.robotcontrol.message.map;

import com.google.gson.annotations.SerializedName;

public class LogicMapPoint {
    private int id;
    @SerializedName("name")
    private String pointId;
    @SerializedName("action")
    private String pointType;
    private String nickname;
    @SerializedName("map_name")
    private String mapId;
    private float x;
    private float y;
    private float theta;
    private int flags;
    private int idx;
    @SerializedName("group_name")
    private String groupName;

    public LogicMapPoint(int id, String pointId, String pointType, String nickname, String mapId,
                         float x, float y, float theta, int flags, int idx, String groupName) {
        this.id = id;
        this.pointId = pointId;
        this.pointType = pointType;
        this.nickname = nickname;
        this.mapId = mapId;
        this.x = x;
        this.y = y;
        this.theta = theta;
        this.flags = flags;
        this.idx = idx;
        this.groupName = groupName;
    }

    public String getPointId() { return pointId; }
    public String getPointType() { return pointType; }
    public String getNickname() { return nickname; }
    public String getGroupName() { return groupName; }
    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getTheta() { return theta; }
    public void setTheta(float theta) { this.theta = theta; }
}
