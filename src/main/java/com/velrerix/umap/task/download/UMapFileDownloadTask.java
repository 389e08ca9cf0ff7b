/*
 * Downloads one map archive from an FTP server to local storage and reports progress through the
 * callback given at construction. run checks the request and local storage, then resolves the
 * remote path, falling back to mapId plus .tar.gz. It connects the shared FtpClientImpl, lists the
 * remote directory for the exact file name and hands the first non-null match to
 * downloadSingleFile. downloadSingleFile streams the bytes either to a temporary file that is then
 * copied over the target, or straight to the target, and can unpack .tar.gz archives. ftpLock
 * guards the client between run and cancel, and once the transfer step starts the client is
 * disconnected whatever its outcome.
 */
package com.velrerix.umap.task.download;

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
import com.velrerix.umap.request.DownloadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.response.DownloadResponse;
import com.velrerix.umap.task.BaseUMapTask;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

public class UMapFileDownloadTask extends BaseUMapTask<DownloadRequest, BaseResponse<DownloadRequest,Boolean>> {
    final String TAG = "UMapDownloadTask";
    /**
     * Connection settings, built lazily in run from builder defaults; downloadSingleFile reads its
     * local and server encodings, so it relies on run having set this first.
     */
    FtpRequest ftpRequest;
    /**
     * Guards creation, connection checks, lookup and disconnection of ftpClientImpl, so a cancel
     * on another thread does not race run over the shared client.
     */
    Object ftpLock = new Object();
    FtpClientImpl ftpClientImpl;
    /**
     * May be null; every progress report checks it before calling.
     */
    IUMapProgressCallback<DownloadRequest, BaseResponse<DownloadRequest,Boolean>> callback;
    public UMapFileDownloadTask(IUMapProgressCallback<DownloadRequest, BaseResponse<DownloadRequest,Boolean>> callback) {
        this.callback = callback;
    }

    @Override
    public int getTaskType() {
        return UMapConst.TASK_DOWNLOAD;
    }

    @Override
    public boolean cancel() {
        LogUtils.d("UMapManager", "UMapDownloadTask cancel");
        synchronized (ftpLock) {
            try {
                if (ftpClientImpl != null)
                    ftpClientImpl.disconnect();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        super.cancel();
        return true;
    }

    /**
     * Checks, in order, that a request is present, that storage is mounted, and that free space
     * reaches MIN_AVAILABLE_SIZE, returning the first failing code or SUCCESS.
     */
    private int checkLocalFileSysValid() {
        int result = UMapCode.SUCCESS;
        if (request == null) {
            result = UMapCode.ERR_PARAM;
            return result;
        }

        if (!MapFileUtils.isSdEnable()) {
            result = UMapCode.ERR_FILE_SYS_UN_MOUNTED;
            return result;
        }

        if (!MapFileUtils.isSdStorageSpaceEnough(UMapConst.MIN_AVAILABLE_SIZE)) {
            result = UMapCode.ERR_FILE_NO_ENOUGH_SPACE;
            return result;
        }
        return result;
    }

    @Override
    public DownloadResponse run() {
        // A task canceled before it starts returns null rather than a response, so callers must
        // handle a null result.
        if (isCanceled()) {
            LogUtils.d("UMapManager", " UMapDownloadTask run task canceled");
            return null;
        }
        setState(UMapConst.STATE_ING);
        DownloadResponse response = new DownloadResponse();
        response.setOriginRequest(request);
        Context context = UMapManager.getInstance().getContext();
        String mapId = request.getMapId();
        if (TextUtils.isEmpty(mapId)) {
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " UMapDownloadTask run mapId is null or empty");
            return response;
        }

        //check local path
        int resultCode = checkLocalFileSysValid();
        if (resultCode != UMapCode.SUCCESS) {
            response.setCode(resultCode);
            LogUtils.d("UMapManager", " UMapDownloadTask run file sys illegal resultCode: " + resultCode);
            return response;
        }

        String localFileDir = request.getLoadFileDir();
        String localFileName = request.getLoadFileName();
        //相对路径为空，先尝试本地默认路径
        if (TextUtils.isEmpty(localFileDir)) {
            localFileDir = MapFileUtils.getMapsDir(context).getAbsolutePath();
        }
        String remoteFileDir = request.getRemoteFileDir();
        String remoteFileName = request.getRemoteFileName();
        //如果远端目录和文件名为空，尝试用mapId
        String remoteFilePath = MapFileUtils.fixRemoteFilePath(context, remoteFileDir, remoteFileName, mapId + ".tar.gz");

        // An empty combined path means no remote location could be formed, which is reported as a
        // missing file.
        if (TextUtils.isEmpty(remoteFilePath)) {
            response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
            LogUtils.d("UMapManager", " UMapDownloadTask run remoteFilePath is null or empty");
            return response;
        }

        // The client is created once and reused by later runs of this task instance.
        synchronized (ftpLock) {
            if (ftpClientImpl == null)
                ftpClientImpl = new FtpClientImpl();
        }

        if (ftpRequest == null) {
            ftpRequest = new  FtpRequest.Builder().build();
        }

        //connect
        synchronized (ftpLock) {
            // A connect failure returns before the try block, so the disconnect in its finally is
            // not reached on this path.
            if (!ftpClientImpl.isConnected()) {
                //连接远端失败
                if (!ftpClientImpl.connect(ftpRequest)) {
                    LogUtils.d("UMapManager", " UMapDownloadTask run connect fail");
                    response.setCode(UMapCode.ERR_FTP_CONNECT_FAIL);
                    return  response;
                } else {
                    LogUtils.d("UMapManager", " UMapDownloadTask run connected");
                }
            } else {
                LogUtils.d("UMapManager", " UMapDownloadTask run connected 222");
            }
        }

        // A name missing from the request is taken from remoteFilePath split on '/', with mapId
        // plus .tar.gz as the last resort.
        if (TextUtils.isEmpty(remoteFileName)) {
            remoteFileName = FileUtils.getFileName(remoteFilePath, "/");
            if (TextUtils.isEmpty(remoteFileName)) {
                remoteFileName = mapId + ".tar.gz";
            }
        }
        // The directory is always re-derived from the combined path, replacing the request's own
        // directory, and a fixed server folder is the fallback.
        remoteFileDir = FileUtils.getFolder(remoteFilePath, "/");
        if (TextUtils.isEmpty(remoteFileDir)) {
            remoteFileDir = "/home/linaro/ftpDownload";
        }


        // Copied into a final local so the anonymous filter below can capture it.
        final String finalRemoteFileName = remoteFileName;
        LogUtils.d("UMapManager", " UMapDownloadTask run remoteFileDir + " + remoteFileDir +
        "; remoteFileName: " + remoteFileName + "; finalRemoteFileName: " + finalRemoteFileName);
        //run task
        try {
            FTPClient ftpClient = null;
            synchronized (ftpLock) {
                ftpClient = ftpClientImpl.getFtpClient();
            }

            //refer the working dir
            if (!ftpClient.changeWorkingDirectory(remoteFileDir)) {
                response.setCode(UMapCode.ERR_FTP_DOWNLOAD);
                LogUtils.d("UMapManager", " UMapDownloadTask run changeWorkingDirectory fail remoteFileDir: " + remoteFileDir);
                return response;
            }


            //get needed file
            FTPFile[] ftpFiles = ftpClient.listFiles(remoteFileDir, new FTPFileFilter() {
                @Override
                public boolean accept(FTPFile file) {
                    if (file != null && finalRemoteFileName.equals(file.getName())) {
                        return true;
                    }
                    return false;
                }
            });

            if (ftpFiles == null || ftpFiles.length <= 0) {
                response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                LogUtils.d("UMapManager", " UMapDownloadTask run remote file not exists");
            } else {
                String mapsFolderPath = localFileDir;
                String realLocalDownloadFilePath = null;
                int tempResultCode = UMapCode.SUCCESS;
                // only the first non-null matching file is handled
                for (FTPFile ftpFile : ftpFiles) {
                    if (ftpFile == null)
                        continue;
                    // The file's listed size must fit in free storage before any byte is fetched;
                    // otherwise the loop stops with no local path set.
                    if (!MapFileUtils.isSdStorageSpaceEnough(ftpFile.getSize())) {
                        response.setCode(UMapCode.ERR_FILE_NO_ENOUGH_SPACE);
                        LogUtils.d("UMapManager", " UMapDownloadTask run no enought space for ftp file: " +
                                ftpFile.getName()
                                );
                        break;
                    }
                    // Target is localFileDir, a separator, then the request's local name if given,
                    // else the remote file's name.
                    realLocalDownloadFilePath = mapsFolderPath + File.separator;
                    if (TextUtils.isEmpty(localFileName))
                        realLocalDownloadFilePath += ftpFile.getName();
                    else
                        realLocalDownloadFilePath += localFileName;
                    tempResultCode = downloadSingleFile(ftpClient, ftpFile, realLocalDownloadFilePath);
                    if (tempResultCode != UMapCode.SUCCESS)
                        response.setCode(tempResultCode);
                    break;
                }
                // The data holds the intended local path even when the download failed, and stays
                // null if the space check ended the loop first.
                response.setData(realLocalDownloadFilePath);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            response.setCode(UMapCode.ERR_FTP_DOWNLOAD);
            LogUtils.d("UMapManager", " UMapDownloadTask run fail with exception: " + e.getMessage());
        } finally {
            // Runs on success, failure and exception alike, so the connection is released after
            // every transfer attempt.
            try {
                synchronized (ftpLock) {
                    if (ftpClientImpl != null)
                        ftpClientImpl.disconnect();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Returns SUCCESS or an error code; result starts as ERR_FTP_UPLOAD, so any exit after the
     * connection checks that does not reach a success branch reports that failure.
     */
    private int downloadSingleFile(final FTPClient ftpClient, final FTPFile ftpFile,
                                              final String localFilePath) {
        String remoteFilePath = ftpFile.getName();
        LogUtils.d("UMapManager", " UMapDownloadTask downloadSingleFile localFilePath: " + localFilePath
        + "; remoteFilePath： " + remoteFilePath);
        if (ftpFile == null || TextUtils.isEmpty(remoteFilePath)) {
            LogUtils.d("UMapManager", " UMapDownloadTask downloadSingleFile false because param not right, localFilePath: " + localFilePath
                    + "; remoteFilePath： " + remoteFilePath);
            return UMapCode.ERR_FILE_NOT_EXISTS;
        }
        if (ftpClient == null || !ftpClient.isConnected()) {
            LogUtils.d("UMapManager", " UMapDownloadTask downloadSingleFile false because ftpClient is null or is not connect, localFilePath: " + localFilePath
                    + "; remoteFilePath： " + remoteFilePath);
            return UMapCode.ERR_FTP_NOT_CONNECT;
        }

        InputStream is = null;
        FileOutputStream fos = null;
        boolean isTemp = false;
        File writeFile = null;


        int result = UMapCode.ERR_FTP_UPLOAD;
        String localFileTempPath = null;
        try {

            //log the current remote working dir
            {
                String curDir = ftpClient.printWorkingDirectory();
                LogUtils.d("UMapManager", " UMapDownloadTask uploadSingleFile remoteCurrFolder: " +
                        curDir);
            }


            // The name's bytes in the local encoding are reinterpreted in the server encoding, and
            // that string is sent as the retrieve argument.
            Charset localCharset = Charset.forName(ftpRequest.getLocalEncoding());
            Charset remoteCharset = Charset.forName(ftpRequest.getServerEncoding());
            String newString = new String(ftpFile.getName().getBytes(localCharset), remoteCharset);
            is = ftpClient.retrieveFileStream(newString); //远端文件路径
            byte[] bytes = new byte[FtpConst.READ_LENGTH];
            long totalSize = ftpFile.getSize();
            // Progress counts in steps of one percent of the size: a 2000-byte file gives stepSize
            // 20, so after 100 bytes newProgress is 5 and the first report fires; files under 100
            // bytes clamp stepSize to 1.
            float stepSize = totalSize / 100.0f;
            if (stepSize < 1)
                stepSize = 1;
            float progress = 0;
            int progressStep = 5;
            int readLen = 0;
            float readedSize = 0;
            progress = (stepSize == 0 ? 0 : readedSize / stepSize);
            FileUtils.makeDirs(localFilePath);
            //如果可用存储空间是原文件的3倍以上，则采用先写入临时文件，然后重命名的方式
            if (MapFileUtils.getSdAvailableSize() >= (3 * totalSize)) {
                // The temp name adds .as.temp to the target, so an existing target stays untouched
                // until the transfer is verified; for example a 100 MB file needs 300 MB free to
                // take this path.
                localFileTempPath = localFilePath + ".as.temp";
                isTemp = true;
            } else {
                localFileTempPath = localFilePath;
                isTemp = false;
            }
            writeFile = new File(localFileTempPath);
            if (!writeFile.exists())
                writeFile.createNewFile();
            fos = new FileOutputStream(writeFile);
            while ((readLen = is.read(bytes)) != -1) {
                fos.write(bytes, 0, readLen);
                //回写一次数据
                readedSize += readLen;
                int newProgress = (int) Math.floor(readedSize / stepSize);
                //下载进度100%为最高
                if (newProgress >= 100) {
                    newProgress = 100;
                    progress = newProgress;
                    if (callback != null) {
                        callback.onProgressChange(request, progress);
                    }
                    // Once 100 is reached, every further chunk reports 100 again and skips the 5%
                    // check.
                    continue;
                }
                //下载进度5%间隔通知
                if (newProgress >= progress + progressStep) {
                    progress = newProgress;
                    LogUtils.d("UMapManager", " UMapDownloadTask downloadSingleFile newProgress: " +
                            progress);

                    if (callback != null) {
                        callback.onProgressChange(request, progress);
                    }
                }
            }
            // Both streams are closed before completePendingCommand, which reads the server's
            // final reply for the retrieve.
            fos.flush();
            fos.close();
            is.close();
            // The server must confirm the transfer, and the file must hold all the listed bytes.
            if (!ftpClient.completePendingCommand() || (totalSize >= 0 && writeFile.length() != totalSize)) {
                LogUtils.d("UMapManager", " UMapDownloadTask downloadSingleFile transfer incomplete, localFilePath: " + localFilePath);
                // Returning here still runs the finally block, which deletes the temp file or the
                // partial target.
                return result;
            }

            // The old target is deleted before the temp file is copied onto it; a failed delete is
            // only logged and the copy is still tried.
            if (isTemp) {
                //delete the existing local file
                File localFile = new File(localFilePath);
                if (localFile.exists()) {
                    try {
                        if (localFile.delete()) {
                            LogUtils.d("UMapManager", " UMapDownloadTask downloadSingleFile remoteFileExists = true and delete succcess localFilePath: " + localFilePath
                                    + "; remoteFilePath： " + remoteFilePath);
                        } else {
                            LogUtils.d("UMapManager", " UMapDownloadTask downloadSingleFile remoteFileExists = true and delete false localFilePath: " + localFilePath
                                    + "; remoteFilePath： " + remoteFilePath);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        LogUtils.d("UMapManager", " UMapDownloadTask downloadSingleFile remoteFileExists = true and delete exception: " +
                                e.getMessage() +
                                "; localFilePath: " + localFilePath
                                + "; remoteFilePath： " + remoteFilePath);
                    }
                } else {
                    LogUtils.d("UMapManager", " UMapDownloadTask downloadSingleFile remoteFileExists = false localFilePath: " + localFilePath
                            + "; remoteFilePath： " + remoteFilePath);
                }
                //move the temp file to the target path
                if (FileUtils.copyFile(localFileTempPath, localFilePath, true)) {
                    result = UMapCode.SUCCESS;
                    LogUtils.d("UMapManager", " UMapDownloadTask downloadSingleFile rename true tempFile: "
                                    + localFileTempPath + " to  localFilePath: " + localFilePath
                            + "; remoteFilePath： " + remoteFilePath);

                    //unzip
                    if (request.isAutoUnZip() && localFilePath.endsWith(".tar.gz")) {
                        // Unpacking runs only after a successful copy, and its result is logged
                        // without changing the returned code.
                        boolean unzipResult = ZipUtils.unTarGz(localFilePath, null);
                        LogUtils.d("UMapManager", " UMapDownloadTask downloadSingleFile unzipResult：" +
                                    unzipResult);
                    }
                } else {
                    LogUtils.d("UMapManager", " UMapDownloadTask downloadSingleFile rename false tempFile: "
                            + localFileTempPath + " to  localFilePath: " + localFilePath
                            + "; remoteFilePath： " + remoteFilePath);
                }
            }else {
                // Data was written straight to the target, so a confirmed, complete transfer counts
                // as success.
                result = UMapCode.SUCCESS;
                // Same unpack rule as the temp path; the unpack result only appears in the log.
                if (request.isAutoUnZip() && localFilePath.endsWith(".tar.gz")) {
                    LogUtils.d("UMapManager", " UMapDownloadTask downloadSingleFile unzipResult：" + ZipUtils.unTarGz(localFilePath, null));
                }
            }
        } catch (Throwable e) {
            result = UMapCode.ERR_FTP_UPLOAD;
            e.printStackTrace();
            LogUtils.d("UMapManager", " UMapDownloadTask downloadSingleFile exception: " + e.getMessage() +
                    ";  localFilePath: " + localFilePath
                    + "; remoteFilePath： " + remoteFilePath);

        } finally {
            StreamUtils.closeStream(fos);
            StreamUtils.closeStream(is);
            //the temp file case
            if (isTemp) {
                try {
                    if (writeFile != null && writeFile.exists()) {
                        writeFile.delete();
                    }
                    // This return inside finally replaces any value from the try block, and the
                    // temp file is removed in every temp case, after a successful copy as well as
                    // after a failure.
                    return result;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return result;
                }
            } else if (result != UMapCode.SUCCESS && writeFile != null) {
                // a partial file written straight to the target is not left behind
                writeFile.delete();
            }
        }
        return result;
    }
}
