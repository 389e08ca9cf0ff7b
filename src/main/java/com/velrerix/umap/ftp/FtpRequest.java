/*
 * Holds the settings for one FTP session: address and port, login, connect and transfer timeouts,
 * file type, server and local encodings, data connection mode, an optional Commons Net client
 * config and named extra commands. The constructor fills defaults from system properties, FtpConst
 * and Commons Net constants. Builder then overwrites fields of that single instance in place, and
 * build supplies a default command map when none was given. Because Builder hands back the very
 * object it edits, setter calls made after build still change the request already returned.
 */
package com.velrerix.umap.ftp;

import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;

public class FtpRequest {
	private String address;
	private int port;
	private String userName;
	private String password;
	private int connectTimeout;
	private int transmissionTimeout;
	/**
	 * Stays null after the constructor; only the Builder fills it, so code that creates FtpRequest
	 * directly sees null from getCommands.
	 */
	private Map<String, String> commands;
	private int fileType;
	private String serverEncoding;
	private String localEncoding;
	private int dataConnectionMode;
	private FTPClientConfig config;

	public FtpRequest() {
		// The robot's address and port, overridable by the umap.ftp.address and umap.ftp.port settings.
		address = System.getProperty("umap.ftp.address", "203.0.113.10");
		// Integer.getInteger falls back to FtpConst.PORT when the property is absent or does not
		// parse as an integer, so a value like "21a" yields the default.
		port = Integer.getInteger("umap.ftp.port", FtpConst.PORT);
		userName = "linaro";
		password = "PASSWORD_PLACEHOLDER";
		connectTimeout = FtpConst.TIMEOUT_CONNECT;
		transmissionTimeout = FtpConst.TIMEOUT_TRANSMISSION;
		fileType = FTP.BINARY_FILE_TYPE;
		serverEncoding = "ISO-8859-1";
		localEncoding = "GBK";
		dataConnectionMode = FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getTransmissionTimeout() {
		return transmissionTimeout;
	}

	public Map<String, String> getCommands() {
		return commands;
	}

	public int getFileType() {
		return fileType;
	}

	public String getServerEncoding() {
		return serverEncoding;
	}

	public String getLocalEncoding() {
		return localEncoding;
	}

	public int getDataConnectionMode() {
		return dataConnectionMode;
	}

	public FTPClientConfig getConfig() {
		return config;
	}

	public static class Builder {
		FtpRequest request;

		{
			request = new FtpRequest();
		}

		public Builder setAddress(String address) {
			request.address = address;
			return this;
		}

		public Builder setPort(int port) {
			request.port = port;
			return this;
		}

		public Builder setUserName(String userName) {
			request.userName = userName;
			return this;
		}

		public Builder setPassword(String password) {
			request.password = password;
			return this;
		}

		public Builder setConnectTimeout(int connectTimeout) {
			request.connectTimeout = connectTimeout;
			return this;
		}

		public Builder setTransmissionTimeout(int transmissionTimeout) {
			request.transmissionTimeout = transmissionTimeout;
			return this;
		}

		/**
		 * Keeps the caller's map itself, so later appendCommand calls write into that same map;
		 * passing null lets build install the default entry.
		 */
		public Builder setCommands(Map<String, String> commands) {
			request.commands = commands;
			return this;
		}

		/**
		 * A null or empty key is ignored; a repeated key replaces the earlier command.
		 */
		public Builder appendCommand(String key, String command) {
			if (TextUtils.isEmpty(key)) {
				return this;
			}
			if (request.commands == null) {
				request.commands = new ArrayMap<>();
			}
			request.commands.put(key, command);
			return this;
		}

		public Builder setFileType(int fileType) {
			request.fileType = fileType;
			return this;
		}

		public Builder setServerEncoding(String serverEncoding) {
			request.serverEncoding = serverEncoding;
			return this;
		}

		public Builder setLocalEncoding(String localEncoding) {
			request.localEncoding = localEncoding;
			return this;
		}

		public Builder setDataConnectionMode(int dataConnectionMode) {
			request.dataConnectionMode = dataConnectionMode;
			return this;
		}

		public Builder setConfig(FTPClientConfig config) {
			request.config = config;
			return this;
		}

		/**
		 * An empty map set through setCommands is not null, so it stays empty and gets no default
		 * entry.
		 */
		public FtpRequest build() {
			// Without explicit commands, ask the server to switch to UTF-8
			if (request.commands == null) {
				request.commands = new ArrayMap<>(1);
				request.commands.put("OPTS UTF8", "ON");
			}
			return request;
		}
	}
}
