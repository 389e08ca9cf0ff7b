/*
 * Uploads a map's local archive, or each file in a local folder, to an FTP server, and reports
 * progress through the callback given at construction. run checks the request and local storage,
 * fills in default local names from the map id, tar-gzips the map folder if it exists, then
 * resolves local and remote paths. It connects through a lazily created FtpClientImpl, calls
 * uploadSingleFile for each file, and disconnects in a finally block. ftpLock guards
 * ftpClientImpl, so cancel on another thread can disconnect it while run is using it.
 */
package com.velrerix.umap.task.upload;

import android.content.Context;
import android.text.TextUtils;

import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.StreamUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.ftp.FtpClientImpl;
import com.velrerix.umap.ftp.FtpConst;
import com.velrerix.umap.ftp.FtpRequest;
import com.velrerix.umap.request.UploadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.response.UploadResponse;
import com.velrerix.umap.task.BaseUMapTask;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.commons.net.ftp.FTPClient;

public class UMapFileUploadTask extends BaseUMapTask<UploadRequest, BaseResponse<UploadRequest, Boolean>> {

    final String TAG = "UMapUploadTask";
    /**
     * Receives percentage updates from uploadSingleFile. It may be null, and each use checks for
     * that.
     */
    IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>> callback;
    /**
     * Built on the first run from the builder's defaults and reused afterwards. It supplies the
     * connection settings to connect and the local and server encodings used for remote file
     * names.
     */
    FtpRequest ftpRequest;
    /**
     * Every read or write of ftpClientImpl, in run and in cancel, holds this lock, so cancel sees
     * either null or a fully created client.
     */
    Object ftpLock = new Object();
    FtpClientImpl ftpClientImpl;

    public UMapFileUploadTask(IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>> callback) {
        super();
        this.callback = callback;

    }

    @Override
    public int getTaskType() {
        return UMapConst.TASK_UPLOAD;
    }

    /**
     * Disconnects under ftpLock, so it cannot interleave with run's lazy creation, connect or
     * getFtpClient. Any error from disconnect is printed and swallowed, so super.cancel always
     * runs and the method always returns true.
     */
    @Override
    public boolean cancel() {
        LogUtils.d("UMapManager", "UMapUploadTask cancel");
        try {
            synchronized (ftpLock) {
                if (ftpClientImpl != null) {
                    ftpClientImpl.disconnect();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.cancel();
        return true;
    }


    /**
     * Returns ERR_PARAM when there is no request, ERR_FILE_SYS_UN_MOUNTED when storage is
     * unavailable, and SUCCESS otherwise.
     */
    private int checkLocalFileSysValid() {
        int resultCode = UMapCode.SUCCESS;
        if (request == null) {
            resultCode = UMapCode.ERR_PARAM;
            return resultCode;
        }
        if (!MapFileUtils.isSdEnable()) {
            resultCode = UMapCode.ERR_FILE_SYS_UN_MOUNTED;
            LogUtils.d("UMapManager", " UMapUploadTask run sdcard not enable");
            return resultCode;
        }
        return resultCode;
    }

    /**
     * Returns null only when the task was canceled before starting; callers must handle that.
     * Every failed check before the FTP step returns a response carrying an error code without
     * opening any connection.
     */
    @Override
    public UploadResponse run() {
        if (isCanceled()) {
            LogUtils.d("UMapManager", " UMapUploadTask run task canceled");
            return null;
        }
        setState(UMapConst.STATE_ING);

        UploadResponse uploadResponse = new UploadResponse<>();
        uploadResponse.setOriginRequest(request);
        Context context = UMapManager.getInstance().getContext();

        String mapId = request.getMapId();
        if (TextUtils.isEmpty(mapId)) {
            uploadResponse.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " UMapUploadTask run mapId is null or empty");
            return uploadResponse;
        }
        int resultCode = checkLocalFileSysValid();
        if (resultCode != UMapCode.SUCCESS){
            uploadResponse.setCode(resultCode);
            LogUtils.d("UMapManager", " UMapUploadTask run file sys illegal resultCode: " + resultCode);
            return uploadResponse;
        }
        String localFileDir = request.getLoadFileDir();
        String localFileName = request.getLoadFileName();

        File mapsFolder = MapFileUtils.getMapsDir(context);
        //localFileName／localFileDir为空时，使用默认规则
        if (TextUtils.isEmpty(localFileName)) {
            // For example, mapId "m1" gives the name "m1.tar.gz".
            localFileName = mapId + ".tar.gz";
        }
        if (TextUtils.isEmpty(localFileDir)) {
            // For example, mapId "m1" gives "<maps dir>/m1", with separators normalized.
            localFileDir = mapsFolder.getAbsolutePath() + File.separator + mapId;
            localFileDir = FileUtils.fixFileSeparator(localFileDir);
        }

        //修正目录
        String localFilePath = MapFileUtils.fixLocalFilePath(context, mapsFolder.getAbsolutePath(), localFileName, request.getMapId() + ".tar.gz");
        // The local path is resolved against the maps folder. It falls back to "<mapId>.tar.gz"
        // rather than to localFileDir, which is used only for the compression step below.
        if (TextUtils.isEmpty(localFilePath)) {
            uploadResponse.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
            LogUtils.d("UMapManager", " UMapUploadTask run localFilePath is null or empty");
            return uploadResponse;
        }
        File localFileDirFolder = new File(localFileDir);
        // Compression happens only when the map folder exists, and before the existence check at
        // 136, so that check sees the file system after any archive is written. If the folder is
        // absent, the step is skipped and an already existing archive can still be uploaded.
        if (localFileDirFolder.exists() && localFileDirFolder.isDirectory()) {
            //进行压缩
            boolean tarGzResult = ZipUtils.tarGz(localFileDir, null);
            if (!tarGzResult) {
                uploadResponse.setCode(UMapCode.ERR_FILE_ZIP);
                LogUtils.d("UMapManager", " UMapUploadTask run tarGz localFileDir fail localFileDir: " + localFileDir);
                return uploadResponse;
            }
        }
        File localFile = new File(localFilePath);
        if (!localFile.exists()) {
            uploadResponse.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
            LogUtils.d("UMapManager", " UMapUploadTask run localFile is not exists");
            return uploadResponse;
        }

        String remoteFileDir = request.getRemoteFileDir();
        String remoteFileName = request.getRemoteFileName();
        // The local file's own name is passed as the fallback, for when the request gives no
        // remote name.
        String remoteFilePath = MapFileUtils.fixRemoteFilePath(context, remoteFileDir, remoteFileName, localFile.getName());
        if (TextUtils.isEmpty(remoteFilePath)) {
            uploadResponse.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
            LogUtils.d("UMapManager", " UMapUploadTask run remoteFilePath is null or empty:");
            return uploadResponse;
        }
        //到此处为止所有的前置条件校验全部通过，此后如果上传失败则是失败

        synchronized (ftpLock) {
            // The client is created once per task and kept across runs. The finally block only
            // disconnects it, so a later run reconnects through the isConnected check.
            if (ftpClientImpl == null) {
                ftpClientImpl = new FtpClientImpl();
            }
        }
        if (ftpRequest == null) {
            ftpRequest = new FtpRequest.Builder().build();
        }
        FTPClient ftpClient = null;
        synchronized (ftpLock) {
            // A failed connect returns here, before the try block, so no disconnect is attempted
            // on this path.
            if (!ftpClientImpl.isConnected()) {
                boolean connectResult = ftpClientImpl.connect(ftpRequest);
                if (!connectResult) {
                    LogUtils.d("UMapManager", " UMapUploadTask run connect fail");
                    uploadResponse.setCode(UMapCode.ERR_FTP_CONNECT_FAIL);
                    return uploadResponse;
                } else {
                    LogUtils.d("UMapManager", " UMapUploadTask run connected");
                }
            } else {
                LogUtils.d("UMapManager", " UMapUploadTask run connected 222");
            }
        }
        try {
            synchronized (ftpLock) {
                ftpClient = ftpClientImpl.getFtpClient();
            }
            // A plain file is uploaded once, and its result becomes the response code. For a
            // folder, each existing child gets its own remote path and is uploaded in turn. The
            // first failure stops the loop and is returned. When all children succeed, or the
            // folder is empty, this branch sets no code.
            if (localFile.isFile()) {
                resultCode = uploadSingleFile(ftpClient, localFile, remoteFilePath);
                uploadResponse.setCode(resultCode);
            } else {
                File[] localFiles = localFile.listFiles();
                if (localFiles != null && localFiles.length > 0) {
                    for (File localFileItem : localFiles) {
                        if (localFileItem != null && localFileItem.exists()) {
                            remoteFilePath = MapFileUtils.fixRemoteFilePath(context, remoteFileDir, remoteFileName, localFileItem.getName());
                            if (TextUtils.isEmpty(remoteFilePath)) {
                                uploadResponse.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                                return uploadResponse;
                            }
                            resultCode = uploadSingleFile(ftpClient, localFileItem, remoteFilePath);
                            if (resultCode != UMapCode.SUCCESS) {
                                uploadResponse.setCode(resultCode);
                                return uploadResponse;
                            }
                        }
                    }
                }
            }
        } finally {
            // This runs on every path once connected, including errors thrown by uploadSingleFile,
            // so no connection outlives a run.
            try {
                synchronized (ftpLock) {
                    if (ftpClientImpl != null) {
                        ftpClientImpl.disconnect();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return uploadResponse;
    }

    /**
     * Returns SUCCESS only when the whole file was written and the server confirmed the store.
     * Unexpected exceptions, such as an unknown charset name or a null store stream, are caught
     * and give ERR_FTP_UPLOAD.
     */
    private int uploadSingleFile(FTPClient ftpClient, File localFile, String remoteFilePath) {
        int resultCode = UMapCode.ERR_FTP_UPLOAD;
        String localFilePath = (localFile == null ? null : localFile.getAbsolutePath());
        LogUtils.d("UMapManager", " UMapUploadTask uploadSingleFile localFilePath: " + localFilePath + "; remoteFilePath： " + remoteFilePath);
        OutputStream os = null;
        FileInputStream fis = null;
        // Argument problems are reported as ERR_FILE_NOT_EXISTS and a missing connection as
        // ERR_FTP_NOT_CONNECT. Neither case touches the server.
        if (localFile == null || !localFile.exists() || TextUtils.isEmpty(remoteFilePath)) {
            resultCode = UMapCode.ERR_FILE_NOT_EXISTS;
            LogUtils.d("UMapManager", " UMapUploadTask uploadSingleFile false because param not right, localFilePath: " + localFilePath + "; remoteFilePath： " + remoteFilePath);
            return resultCode;
        }
        if (ftpClient == null || !ftpClient.isConnected()) {
            resultCode = UMapCode.ERR_FTP_NOT_CONNECT;
            LogUtils.d("UMapManager", " UMapUploadTask uploadSingleFile false because ftpClient is null or is not connect, localFilePath: " + localFilePath + "; remoteFilePath： " + remoteFilePath);
            return resultCode;
        }
        try {
            String remoteFileName = FileUtils.getFileName(remoteFilePath, "/");
            String remoteFileDir = null;
            String newRemoteFileName = null;
            // When the path has no "/" part to split off, the whole remote path stands in for the
            // name, and at 240 for the folder.
            if (TextUtils.isEmpty(remoteFileName)) {
                remoteFileName = remoteFilePath;
            }
            remoteFileDir = FileUtils.getFolder(remoteFilePath, "/");
            if (TextUtils.isEmpty(remoteFileDir)) {
                remoteFileDir = remoteFilePath;
            }
            Charset localCharset = Charset.forName(ftpRequest.getLocalEncoding());
            Charset remoteCharset = Charset.forName(ftpRequest.getServerEncoding());

            //切换到远程目录
            boolean changeSuccess = ftpClient.changeWorkingDirectory(remoteFileDir);
            // The store below uses only the bare file name, so the working folder must be changed
            // first. If the change fails, the method returns before opening any stream.
            if (!changeSuccess) {
                resultCode = UMapCode.ERR_FTP_DOWNLOAD;
                LogUtils.d("UMapManager", " UMapUploadTask run changeWorkingDirectory fail remoteFileDir: " + remoteFileDir);
                return resultCode;
            } else {
                //进入该目录后不要用带目录路径/的写法去写文件, 路径会产生问题，直接写文件名即可
                newRemoteFileName = new String(remoteFileName.getBytes(localCharset), remoteCharset);
            }

            // Used only for the log line; it does not affect the upload.
            String remoteCurrFolder = ftpClient.printWorkingDirectory();
            LogUtils.d("UMapManager", " UMapUploadTask uploadSingleFile remoteCurrFolder: " + remoteCurrFolder);
            // storeFileStream opens the data transfer, and the file's bytes are then written
            // through the returned stream.
            os = ftpClient.storeFileStream(newRemoteFileName);
            fis = new FileInputStream(localFile);
            byte[] buffer = new byte[FtpConst.READ_LENGTH];
            int len = 0;
            long totalLen = localFile.length();
            //每1%进度对应的字节数
            float progressStep = totalLen / 100L;
            // The step is computed by integer division before conversion to float. A 1050-byte
            // file gives 10 bytes per percent. A 50-byte file gives 0, which is raised to 1, so
            // each byte counts as one percent.
            if (progressStep < 1) {
                progressStep = 1;
            }
            // Progress is reported only when it has risen at least 5 points since the last report.
            // With a 1000-byte file and a 4096-byte buffer, the single read gives 1000 / 10 = 100,
            // so one callback reports 100.
            int step = 5;
            float currProgress = 0;
            if (progressStep == 0) {
                currProgress = 0;
            } else {
                currProgress = 0;
            }
            float totalCopyLen = 0;
            while ((len = fis.read(buffer)) != -1) {
                os.write(buffer, 0, len);
                totalCopyLen += len;
                int newProgress = (int) Math.floor(totalCopyLen / progressStep);
                // 进度达到100时封顶并回调
                if (newProgress >= 100) {
                    // Once progress is capped at 100, every further buffer reports 100 again. For
                    // files under 100 bytes, progress never reaches 100: a 50-byte file read in
                    // one buffer reports 50 and stops.
                    newProgress = 100;
                    currProgress = newProgress;
                    if (callback != null) {
                        callback.onProgressChange(request, currProgress);
                    }
                } else if (newProgress >= currProgress + step) {
                    currProgress = newProgress;
                    if (callback != null) {
                        callback.onProgressChange(request, currProgress);
                    }
                }
            }
            //全部copy成功了
            os.flush();
            // With commons-net, the store stream must be closed before completePendingCommand can
            // read the server's reply. Setting the fields to null keeps the finally block from
            // closing them a second time.
            os.close();
            os = null;
            fis.close();
            fis = null;
            // The server's reply to the store confirms the transfer, and clears the way for the
            // next command.
            resultCode = ftpClient.completePendingCommand() ? UMapCode.SUCCESS : UMapCode.ERR_FTP_UPLOAD;
            LogUtils.d("UMapManager", " UMapUploadTask uploadSingleFile remoteFileExists = true localFilePath: " + localFilePath + "; remoteFilePath： " + remoteFilePath);
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure while copying, closing or confirming lands here, and the finally block
            // then closes whichever stream is still open.
            resultCode = UMapCode.ERR_FTP_UPLOAD;
            LogUtils.d("UMapManager", " UMapUploadTask uploadSingleFile exception: " + e.getMessage() + ";  localFilePath: " + localFilePath + "; remoteFilePath： " + remoteFilePath);
        } finally {
            StreamUtils.closeStream(os);
            StreamUtils.closeStream(fis);
        }
        return resultCode;
    }

}
