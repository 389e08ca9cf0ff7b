/*
 * Stand-in for the robot's map service. The robot is a device, so this is a plain robot with the
 * least state the map tasks need: a folder of map archives "<mapId>.tar.gz", served by a real FTP
 * server on loopback as /home/linaro/ftpDownload, the current map and the last pose. Archives
 * found in the folder named by the "robot.maps" setting are copied in when it starts. It binds
 * the port of the "umap.ftp.port" setting, or a free one that it then writes to that setting.
 */
package com.velrerix.coreservice.robotcontrolsdk.service.map;

import com.velrerix.coreservice.robotcontrol.message.ExtraParams;
import com.velrerix.coreservice.robotcontrol.message.map.Location;
import com.velrerix.coreservice.robotcontrol.message.map.MapDownloadInfo;
import com.velrerix.coreservice.robotcontrol.message.map.Point;
import com.velrerix.coreservice.robotcontrol.message.map.ReLocationMsg;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.umap.ftp.FtpRequest;
import com.velrerix.umap.utils.Md5Utils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapService {

    public static final Companion Companion = new Companion();

    public static class Companion {
        private final MapService instance = new MapService();

        public MapService get() {
            return instance;
        }
    }

    static final String FTP_DIR = "/home/linaro/ftpDownload";

    private File mapsDir;
    private volatile String currentMapId;
    private volatile Location pose;

    /**
     * Starts the robot once: its archive folder and the FTP server over it.
     */
    public synchronized void start() throws Exception {
        if (mapsDir != null) {
            return;
        }
        File root = Files.createTempDirectory("robot").toFile();
        File dir = new File(root, FTP_DIR);
        dir.mkdirs();
        File given = new File(System.getProperty("robot.maps", ""));
        File[] archives = given.listFiles((d, name) -> name.endsWith(".tar.gz"));
        if (archives != null) {
            for (File archive : archives) {
                Files.copy(archive.toPath(), new File(dir, archive.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        FtpRequest account = new FtpRequest();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(Integer.getInteger("umap.ftp.port", 0));
        serverFactory.addListener("default", listenerFactory.createListener());
        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(account.getUserName());
        user.setPassword(account.getPassword());
        user.setHomeDirectory(root.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        userManager.save(user);
        serverFactory.setUserManager(userManager);
        serverFactory.createServer().start();
        Listener listener = serverFactory.getListener("default");
        System.setProperty("umap.ftp.port", String.valueOf(listener.getPort()));
        mapsDir = dir;
    }

    private File archive(String mapId) {
        return new File(mapsDir, mapId + ".tar.gz");
    }

    private File knownArchive(String mapId) throws CodeException {
        File file = archive(mapId);
        if (!file.isFile()) {
            throw new CodeException(3, "robot has no map " + mapId);
        }
        return file;
    }

    public RobotCall<MapDownloadInfo> getDownloadInfo(String mapId, ExtraParams extraParams) {
        return new RobotCall<>(() -> new MapDownloadInfo(FTP_DIR, knownArchive(mapId).getName()));
    }

    /**
     * True when the uploaded archive arrived; with usingMap it becomes the current map.
     */
    public RobotCall<Boolean> notifyUploadResult(int ownerId, String mapId, boolean usingMap, ExtraParams extraParams) {
        return new RobotCall<>(() -> {
            boolean arrived = archive(mapId).isFile();
            if (arrived && usingMap) {
                currentMapId = mapId;
            }
            return arrived;
        });
    }

    public RobotCall<Boolean> deleteLogicMap(String mapId) {
        return new RobotCall<>(() -> archive(mapId).delete());
    }

    public RobotCall<String> getMap(ExtraParams extraParams) {
        return new RobotCall<>(() -> currentMapId);
    }

    public RobotCall<String[]> getMapList(ExtraParams extraParams) {
        return new RobotCall<>(() -> {
            List<String> ids = new ArrayList<>();
            for (String name : mapsDir.list()) {
                if (name.endsWith(".tar.gz")) {
                    ids.add(name.substring(0, name.length() - ".tar.gz".length()));
                }
            }
            return ids.toArray(new String[0]);
        });
    }

    public RobotCall<Boolean> setMap(String mapId, ExtraParams extraParams) {
        return new RobotCall<>(() -> {
            knownArchive(mapId);
            currentMapId = mapId;
            return true;
        });
    }

    /**
     * The md5 of "<mapId>/<mapId>.json" inside the robot's archive; null when it has none.
     */
    public RobotCall<String> getMapIdJsonMd5(String mapId) {
        return new RobotCall<>(() -> {
            File file = archive(mapId);
            if (!file.isFile()) {
                return null;
            }
            String wanted = mapId + "/" + mapId + ".json";
            try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(file)))) {
                TarArchiveEntry entry;
                while ((entry = tar.getNextEntry()) != null) {
                    if (wanted.equals(entry.getName())) {
                        File json = File.createTempFile("robot", ".json");
                        Files.copy(tar, json.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        String md5 = Md5Utils.getFileMD5(json, true);
                        json.delete();
                        return md5;
                    }
                }
            }
            return null;
        });
    }

    public RobotCall<Location> relocate(ReLocationMsg msg, ExtraParams extraParams) {
        return new RobotCall<>(() -> {
            pose = new Location(new Point(msg.getX(), msg.getY()), msg.getTheta(), msg.getTheta());
            return pose;
        });
    }
}
