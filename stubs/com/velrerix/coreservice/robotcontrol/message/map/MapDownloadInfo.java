/*
 * Stand-in for the robot control service's message bean MapDownloadInfo: the members this library calls.
 */
package com.velrerix.coreservice.robotcontrol.message.map;

public class MapDownloadInfo {
    private final String dir;
    private final String fileName;

    public MapDownloadInfo(String dir, String fileName) {
        this.dir = dir;
        this.fileName = fileName;
    }

    public String getDir() { return dir; }
    public String getFileName() { return fileName; }

    @Override
    public String toString() {
        return dir + "/" + fileName;
    }
}
