/*
 * Manages one Apache Commons Net FTPClient session. connect validates the request, opens the
 * control connection, checks the reply, logs in, sends optional commands and sets transfer
 * options, closing the session and returning false when a network step fails. The directory
 * methods work only on an open connection, and clearTemps removes old temp files from the fixed
 * remote folder. The shared state is the client field: created on demand by connect and set to
 * null by logout, disconnect and forceDisConnect, so the next connect builds a new client.
 */
package com.velrerix.umap.ftp;

import android.text.TextUtils;

import com.velrerix.delivery.common.utils.LogUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;

public class FtpClientImpl {

    final String TAG = "FtpTransmissionImpl";

    /**
     * Null before the first connect and after any of the three closing methods; getFtpClient then
     * returns null and isConnected reports false.
     */
    FTPClient ftpClient;

    /**
     * Reuses an existing client, so the latest request's timeouts and config override earlier
     * ones; a null config leaves the previous configuration in place.
     */
    private void initFtpClient(FtpRequest ftpRequest) {
        if (ftpClient == null) {
            ftpClient = new FTPClient();
        }

        ftpClient.setConnectTimeout(ftpRequest.getConnectTimeout());
        ftpClient.setDataTimeout(ftpRequest.getTransmissionTimeout());

        FTPClientConfig config = ftpRequest.getConfig();
        if (config != null) {
            ftpClient.configure(config);
        }
    }

    public FTPClient getFtpClient() {
        return ftpClient;
    }

    /**
     * Returns true only after connect, login and the transfer settings all succeed; a null request
     * or an empty address, user name or password fail before any network call and leave the client
     * field untouched.
     */
    public boolean connect(FtpRequest ftpRequest) {
        boolean result = false;
        if (ftpRequest == null) {
            LogUtils.d("UMapManager"," FtpTransmissionImpl connect ftpReuqest is null");
            return result;
        }

        String address = ftpRequest.getAddress();
        int port = ftpRequest.getPort();
        if (TextUtils.isEmpty(address)) {
            LogUtils.d("UMapManager"," FtpTransmissionImpl connect address is null or empty");
            return result;
        }

        String userName = ftpRequest.getUserName();
        String password = ftpRequest.getPassword();

        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            LogUtils.d("UMapManager"," FtpTransmissionImpl connect userName or password is null or empty");
            return result;
        }
        try {
            initFtpClient(ftpRequest);

            // A port of -1 lets the library use the default FTP port; any other value is passed
            // through.
            if (port == -1) {
                try {
                    ftpClient.connect(address);
                } catch (IOException e) {
                    LogUtils.d("UMapManager"," FtpTransmissionImpl connect exception: " + e.getMessage());
                }
            } else {
                try {
                    ftpClient.connect(address, port);
                } catch (IOException e) {
                    LogUtils.d("UMapManager"," FtpTransmissionImpl connect exception: " + e.getMessage());
                }
            }
            // The connect exceptions above are only logged, so a failed connect reaches this reply
            // check, which decides the outcome.
            LogUtils.d("UMapManager"," FtpTransmissionImpl connect replyString: " + ftpClient.getReplyString());
            int replyCode = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(replyCode)) {
                LogUtils.d("UMapManager"," FtpTransmissionImpl connect connect not completion, replyCode: " + replyCode);
                // Before login there is no session to end, so the socket is closed without sending
                // QUIT.
                forceDisConnect();
                return result;
            }
            try {
                // A refused login goes through disconnect, which sends QUIT before closing the
                // socket.
                if (!ftpClient.login(userName, password)) {
                    disconnect();
                    return result;
                } else {
                    LogUtils.d("UMapManager"," FtpTransmissionImpl connect login success, code: " + ftpClient.getReplyCode());
                }
            } catch (IOException e) {
                LogUtils.d("UMapManager"," FtpTransmissionImpl connect login exception: " + e.getMessage());
                disconnect();
                return result;
            }
            String localEncoding = ftpRequest.getLocalEncoding();
            Map<String, String> commands = ftpRequest.getCommands();
            // Commands go out in the map's iteration order with the value as argument; empty keys
            // are skipped, failed replies ignored, and only a positive reply to OPTS UTF8 switches
            // the control encoding to UTF-8.
            if (commands != null && !commands.isEmpty()) {
                String key;
                String val;
                Map.Entry<String, String> entry = null;
                Iterator<Map.Entry<String, String>> it = commands.entrySet().iterator();
                int replyInt;
                while (it.hasNext()) {
                    entry = it.next();
                    if (entry == null) {
                        continue;
                    }
                    key = entry.getKey();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    val = entry.getValue();
                    replyInt = ftpClient.sendCommand(key, val);
                    if (FTPReply.isPositiveCompletion(replyInt)) {
                        if ("OPTS UTF8".equals(key)) {
                            localEncoding = "UTF-8";
                        }
                    }
                }
            }
            // Applied after the commands so that a successful OPTS UTF8 is reflected in the
            // control encoding.
            ftpClient.setFileType(ftpRequest.getFileType());
            ftpClient.enterLocalPassiveMode();
            ftpClient.setControlEncoding(localEncoding);

            result = true;
        } catch (Exception e) {
            // Any other exception, for example an IOException from sendCommand, closes the session
            // and returns false.
            LogUtils.d("UMapManager"," FtpTransmissionImpl connect exception: " + e.getMessage());
            disconnect();
        }
        return result;
    }

    /**
     * Ensures a remote directory exists and leaves it as the working directory: the whole path is
     * tried first, and only if that fails is it walked segment by segment, entering each existing
     * segment and creating the missing ones. Returns false when dir is empty, when not connected,
     * or when makeDirectory fails, leaving the working directory at the last segment reached; an
     * unknown charset name throws from Charset.forName.
     */
    public boolean createRemoteDirectory(String dir, String localEncoding,
                                         String serverEncoding) throws Throwable {
        boolean result = false;
        if (TextUtils.isEmpty(dir)) {
            LogUtils.d("FtpTransmissionImpl createRemoteDirectory dir is empty");
            return result;
        }

        // Empty encodings fall back to GBK locally and ISO-8859-1 for the server.
        if (TextUtils.isEmpty(localEncoding)) {
            localEncoding = FtpConst.LOCAL_ENCODING;
            LogUtils.d("FtpTransmissionImpl createRemoteDirectory localEncoding is empty");
        }

        if (TextUtils.isEmpty(serverEncoding)) {
            serverEncoding = FtpConst.SERVER_ENCODING;
            LogUtils.d("FtpTransmissionImpl createRemoteDirectory serverEncoding is empty");
        }

        if (!isConnected()) {
            LogUtils.d("FtpTransmissionImpl createRemoteDirectory is not connect");
            return result;
        }

        Charset localCharset = Charset.forName(localEncoding);
        Charset serverCharset = Charset.forName(serverEncoding);

        // 尝试切换到这个目录
        String path = new String(dir.getBytes(localCharset), serverCharset);
        // The path is encoded in the local charset and those bytes are read back as the server
        // charset, so with the defaults each GBK byte becomes one ISO-8859-1 char and ASCII names
        // stay unchanged.
        if (!ftpClient.changeWorkingDirectory(path)) {
            int start = 0;
            int end = 0;
            String separator = FtpConst.SEPARATOR;
            // An absolute dir starts from the root, and its segments are resolved from there. For
            // "/a/b" (length 4), "a" spans 1 to 2 and "b" spans 3 to 4. Then start 5 passes end 4,
            // and the loop stops.
            if (dir.startsWith(separator)) {
                start = 1;
                ftpClient.changeWorkingDirectory(separator);
            }
            int dirLen = dir.length();
            end = dir.indexOf(separator, start);
            if (end < 0) {
                end = dirLen;
            }
            // For a relative "a/b" (length 3) the segments are "a" (0 to 1) and "b" (2 to 3), then
            // start 4 passes end 3; with a trailing separator, as in "a/", the walk stops after
            // "a" because end equals start.
            do {
                // 循环创建
                String subStr = dir.substring(start, end);
                String subDir = new String(subStr.getBytes(localCharset), serverCharset);
                if (!ftpClient.changeWorkingDirectory(subDir)) {
                    if (!ftpClient.makeDirectory(subDir)) {
                        // 如果创建文件目录失败，则退出
                        return result;
                    } else {
                        // 如果创建文件目录成功,则进入该目录
                        ftpClient.changeWorkingDirectory(subDir);
                    }
                }
                start = end + 1;
                end = dir.indexOf(separator, start);
                if (end < 0) {
                    end = dirLen;
                }

            } while (end > start);
        }

        result = true;
        return result;
    }

    /**
     * Only changes the working directory, creating nothing; returns false when dir is empty, when
     * not connected or when the server refuses, with the same charset defaults and conversion as
     * createRemoteDirectory.
     */
    public boolean changeToRemoteDirectory(String dir, String localEncoding,
                                           String serverEncoding) throws Throwable {
        boolean result = false;
        if (TextUtils.isEmpty(dir)) {
            LogUtils.d("FtpTransmissionImpl changeToRemoteDirectory dir is empty");
            return result;
        }

        if (TextUtils.isEmpty(localEncoding)) {
            localEncoding = FtpConst.LOCAL_ENCODING;
            LogUtils.d("FtpTransmissionImpl changeToRemoteDirectory localEncoding is empty");
        }

        if (TextUtils.isEmpty(serverEncoding)) {
            serverEncoding = FtpConst.SERVER_ENCODING;
            LogUtils.d("FtpTransmissionImpl changeToRemoteDirectory serverEncoding is empty");
        }

        if (!isConnected()) {
            LogUtils.d("FtpTransmissionImpl changeToRemoteDirectory is not connect");
            return result;
        }

        Charset localCharset = Charset.forName(localEncoding);
        Charset serverCharset = Charset.forName(serverEncoding);

        // 尝试切换到这个目录
        String path = new String(dir.getBytes(localCharset), serverCharset);
        if (!ftpClient.changeWorkingDirectory(path)) {
            return false;
        }

        result = true;
        return result;
    }



    /**
     * Deletes files in the remote download folder whose names end with the temp suffix and whose
     * server timestamp is at least 48 hours old; any exception ends the sweep and is only printed.
     */
    public void clearTemps() {
        try {
            // deleteFile below is given only the bare name, which the server resolves against the
            // working directory set here.
            changeToRemoteDirectory(FtpConst.REMOTE_DIR, null, null);
            FTPFile[] files = ftpClient.listFiles(FtpConst.REMOTE_DIR, new FTPFileFilter() {
                @Override
                public boolean accept(FTPFile file) {
                    if (file != null && file.getName().endsWith(FtpConst.TEMP_SUFFIX)) {
                        return true;
                    }
                    return false;
                }
            });
            if(files != null && files.length > 0) {
                // 48 * 3600 * 1000 is 172,800,000 ms, which fits in int before widening to long.
                long maxTime = 48 * 3600 * 1000;
                long ftpFileTime;
                String ftpFileName;
                Calendar calendar;
                for (FTPFile file : files) {
                    if (file != null) {
                        calendar = file.getTimestamp();
                        ftpFileTime = calendar.getTimeInMillis();
                        LogUtils.d("UMapManager"," FtpTransmissionImpl clearTemps ftpFileTime: " + ftpFileTime);
                        long currTime = System.currentTimeMillis();
                        // A file stamped 50 hours ago gives 180,000,000 ms, at least the limit, so
                        // it is deleted; one stamped 47 hours ago is kept.
                        if (currTime - ftpFileTime >= maxTime) {
                            ftpFileName = file.getName();
                            if (ftpClient.deleteFile(ftpFileName)) {
                                LogUtils.d("UMapManager"," FtpTransmissionImpl clearTemps delete success ftpFileName: " + ftpFileName);
                            } else {
                                LogUtils.d("UMapManager"," FtpTransmissionImpl clearTemps delete fail ftpFileName: " + ftpFileName);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends QUIT when connected but leaves the socket open; the client field is cleared even when
     * QUIT throws.
     */
    public void logout() {
        if (ftpClient != null)  {
            try {
                if (ftpClient.isConnected()) {
                    ftpClient.logout();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.d("UMapManager"," FtpTransmissionImpl logout exception: " + e.getMessage());
            } finally {
                ftpClient = null;
            }
        }
    }

    /**
     * Sends QUIT, then closes the socket. After this returns, ftpClient is always null.
     */
    public void disconnect() {
        // logout drops the reference, so it is kept here for closing the socket
        FTPClient client = ftpClient;
        logout();
        ftpClient = client;
        if (ftpClient != null)  {
            try {
                if (ftpClient.isConnected()) {
                    ftpClient.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.d("UMapManager"," FtpTransmissionImpl disconnect exception: " + e.getMessage());
            } finally {
                ftpClient = null;
            }
        }
    }

    /**
     * Closes the socket without QUIT and clears the client even if closing throws; a null client
     * returns at once.
     */
    private void forceDisConnect() {
        if (ftpClient == null) {
            return;
        }
        try {
            ftpClient.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.d("UMapManager"," FtpTransmissionImpl forceDisConnect exception: " + e.getMessage());
        } finally {
            ftpClient = null;
        }

    }

    public boolean isDisConnected() {
        return ftpClient == null || !ftpClient.isConnected();
    }

    public boolean isConnected() {
        return ftpClient != null && ftpClient.isConnected();
    }
}
