/*
 * Stand-in for the robot control service's message bean LogicMapInfo: the members this library calls.
 */
package com.velrerix.coreservice.robotcontrol.message.map;

import com.google.gson.annotations.SerializedName;

public class LogicMapInfo {
    private int id;
    @SerializedName("map_name")
    private String mapId;
    @SerializedName("map_file")
    private String mapFile;
    @SerializedName("map_status")
    private int mapStatus;
    private String nickname;
    @SerializedName("map_param")
    private String mapParam;
    @SerializedName("floor")
    private int floorNum;
    private int ownerId;
    private String permanent;

    public LogicMapInfo(int id, String mapId, String mapFile, int mapStatus, String nickname,
                        String mapParam, int floorNum, int ownerId) {
        this.id = id;
        this.mapId = mapId;
        this.mapFile = mapFile;
        this.mapStatus = mapStatus;
        this.nickname = nickname;
        this.mapParam = mapParam;
        this.floorNum = floorNum;
        this.ownerId = ownerId;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getMapId() { return mapId; }
    public void setMapId(String mapId) { this.mapId = mapId; }
    public String getMapFile() { return mapFile; }
    public void setMapFile(String mapFile) { this.mapFile = mapFile; }
    public int getMapStatus() { return mapStatus; }
    public void setMapStatus(int mapStatus) { this.mapStatus = mapStatus; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getMapParam() { return mapParam; }
    public void setMapParam(String mapParam) { this.mapParam = mapParam; }
    public int getFloorNum() { return floorNum; }
    public void setFloorNum(int floorNum) { this.floorNum = floorNum; }
    public int getOwnerId() { return ownerId; }
    public void setOwnerId(int ownerId) { this.ownerId = ownerId; }
    public String getPermanent() { return permanent; }
    public void setPermanent(String permanent) { this.permanent = permanent; }
}
