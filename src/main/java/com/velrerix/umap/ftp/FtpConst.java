/*
 * Default FTP session settings: endpoint and login, timeouts in milliseconds, binary transfers,
 * charsets for path conversion, the remote download folder with its temp suffix, and the UTF-8
 * command pair.
 */
package com.velrerix.umap.ftp;

import org.apache.commons.net.ftp.FTP;

public interface FtpConst {

    String ADDRESS = "203.0.113.10";
    int PORT = 21;
    String USER_NAME = "linaro";
    String PASSWORD = "<FTP_PASSWORD>";

    /**
     * The connect limit is 6,000 ms; the transfer limit below is 60,000 ms.
     */
    int TIMEOUT_CONNECT = 6 * 1000;

    int TIMEOUT_TRANSMISSION = 60 * 1000;

    int FILE_TYPE = FTP.BINARY_FILE_TYPE;

    String ENCODING_UTF8 = "UTF-8";

    String ENCODING_GBK = "GBK";

    String SERVER_ENCODING = "ISO-8859-1";

    String LOCAL_ENCODING = FtpConst.ENCODING_GBK;

    int READ_LENGTH = 4096;

    String REMOTE_DIR = "/home/linaro/ftpDownload";

    String TEMP_SUFFIX = ".as.temp";

    String MAP_DIR = "ubtmaps";

    String CMD_UTF8_ENCODING_KEY = "OPTS UTF8";
    String CMD_UTF8_ENCODING_VAL = "ON";

    String SEPARATOR = "/";

}
