/*
 * Stand-in for the robot SDK's RobotControlManager: starting the map service starts the robot
 * stand-in (MapService) and its FTP server, after which the robot counts as connected.
 */
package com.velrerix.coreservice.robotcontrolsdk;

import android.content.Context;

import com.velrerix.coreservice.robotcontrolsdk.service.map.MapService;

public class RobotControlManager {

    public static final Companion Companion = new Companion();

    public static class Companion {
        private final RobotControlManager instance = new RobotControlManager();

        public RobotControlManager get() {
            return instance;
        }
    }

    private Context context;
    private volatile boolean connected;

    public void init(Context context) {
        this.context = context;
    }

    public void startMapService() {
        try {
            MapService.Companion.get().start();
            connected = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isTcpConnected() {
        return connected;
    }
}
