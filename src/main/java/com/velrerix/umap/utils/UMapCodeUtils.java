/*
 * Translates result codes into the response's UMapCode and into a message for the user.
 * convertCodeByTcp rewrites a response after a TCP call and checks the live connection first.
 * getCodeMsg looks up a localized string for a UMapCode and adds the numeric codes to it.
 */
package com.velrerix.umap.utils;

import android.content.Context;
import android.text.TextUtils;

import com.velrerix.coreservice.robotcontrolsdk.RobotControlManager;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.umap.R;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.response.BaseResponse;

public class UMapCodeUtils {
	
	public static void convertCodeByTcp(BaseResponse response, CodeException e) {
		if (response == null || e == null) {
			return;
		}
		
		// Uses the code carried by the exception as the TCP code.
		convertCodeByTcp(response, e.getCode());
	}
	
	public static void convertCodeByTcp(BaseResponse response, int tcpCode) {
		if (response == null) {
			return;
		}
        
        // A dropped connection outranks the given code: the response becomes not-connected
        // whatever tcpCode is, and tcpCode is still kept as the origin code.
        if (!RobotControlManager.Companion.get().isTcpConnected()) {
			response.setCode(UMapCode.ERR_TCP_NOT_CONNECT);
			response.setOriginCode(tcpCode);
    		return;
    	}
        
        // map TCP result codes to umap error codes, keeping the original code
        switch (tcpCode) {
			case 4:
			case 5:
				response.setCode(UMapCode.ERR_TCP_NOT_CONNECT);
				break;
			case 6:
				response.setCode(UMapCode.ERR_TCP_TIMEOUT);
				break;
		}
        response.setOriginCode(tcpCode);
	}
	
	/**
	 * Returns null for a null context and for SUCCESS or RUNNING, which select no message. Every
	 * other code, known or not, gets a string resource.
	 */
	public static String getCodeMsg(Context context, int code, int originCode) {
		if (context == null) {
			return null;
		}
		
		String msg = null;

		int msgId = 0;
		switch (code) {
			case UMapCode.SUCCESS:
			case UMapCode.RUNNING:
				break;
				
			case UMapCode.TIMEOUT:
				msgId = R.string.umap_err_timeout;
				break;
			case UMapCode.CANCELED:
				msgId = R.string.umap_err_canceled;
				break;
			case UMapCode.ERR_OPERATE_NOT_SUPPORT:
				msgId = R.string.umap_err_operate_not_support;
				break;

			case UMapCode.ERR_PARAM:
				msgId = R.string.umap_err_param;
				break;
			case UMapCode.ERR_DISPATCH:
				msgId = R.string.umap_err_dispatch;
				break;

			case UMapCode.ERR_FILE_NO_PERMISSION:
				msgId = R.string.umap_err_no_permission;
				break;
				
			case UMapCode.ERR_FILE_SYS_UN_MOUNTED:
				msgId = R.string.umap_err_file_sys_un_mounted;
				break;
			case UMapCode.ERR_FILE_NO_ENOUGH_SPACE:
				msgId = R.string.umap_err_file_no_enough_space;
				break;
			case UMapCode.ERR_FILE_NOT_EXISTS:
				msgId = R.string.umap_err_file_not_exists;
				break;
			case UMapCode.ERR_FILE_DAMAGED:
				msgId = R.string.umap_err_file_damaged;
				break;
			case UMapCode.ERR_FILE_PARSE:
				msgId = R.string.umap_err_file_parse;
				break;
			case UMapCode.ERR_FILE_ZIP:
				msgId = R.string.umap_err_file_zip;
				break;
			case UMapCode.ERR_FILE_BAK:
				msgId = R.string.umap_err_file_bak;
				break;
				
			case UMapCode.ERR_FTP_NOT_CONNECT:
				msgId = R.string.umap_err_ftp_not_connect;
				break;
			case UMapCode.ERR_FTP_CONNECT_FAIL:
				msgId = R.string.umap_err_ftp_connect_fail;
				break;
			case UMapCode.ERR_FTP_UPLOAD:
				msgId = R.string.umap_err_ftp_upload;
				break;
			case UMapCode.ERR_FTP_DOWNLOAD:
				msgId = R.string.umap_err_ftp_download;
				break;
				
			case UMapCode.ERR_TCP_NOT_CONNECT:
				msgId = R.string.umap_err_tcp_not_connect;
				break;
			case UMapCode.ERR_TCP_TIMEOUT:
				msgId = R.string.umap_err_tcp_timeout;
				break;
			case UMapCode.ERR_TCP:
				msgId = R.string.umap_err_tcp;
				break;
				
			case UMapCode.ERR_WRITE_U_MAP:
				msgId = R.string.umap_err_write_u_map;
				break;
				
			case UMapCode.ERR_DELETE:
				msgId = R.string.umap_err_delete;
				break;
				
			case UMapCode.ERR_UPGRADE:
				msgId = R.string.umap_err_upgrade;
				break;
				
			case UMapCode.ERR_SET_MAP:
				msgId = R.string.umap_err_set_map;
				break;
				
			case UMapCode.ERR_SWITCH_PALLET:
				msgId = R.string.umap_err_switch_pallet;
				break;
				
			case UMapCode.ERROR:
				msgId = R.string.umap_err_unknow;
				break;
				
			// Upload failures reuse the messages of the matching file or upgrade errors, so they
			// cannot be told apart by text alone; the code prefix below still differs.
			case UMapCode.ERR_UPLOAD_BAK:
				msgId = R.string.umap_err_file_bak;
				break;
				
			case UMapCode.ERR_UPLOAD_COPY_CLOUD_MAP_FILE:
				msgId = R.string.umap_err_file_bak;
				break;
				
			case UMapCode.ERR_UPLOAD_UN_ZIP_CLOUD_MAP_FILE:
				msgId = R.string.umap_err_file_zip;
				break;
				
			case UMapCode.ERR_UPLOAD_UPGRADE:
				msgId = R.string.umap_err_upgrade;
				break;
				
			default:
				msgId = R.string.umap_err_unknow;
				break;
		}
		if (msgId != 0) {
			try {
				msg = context.getString(msgId);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// When the resource text is empty or the lookup threw, only the origin code is shown,
			// as "Error" + originCode, or the result is null if originCode is zero.
			if (TextUtils.isEmpty(msg)) {
				if (originCode != 0) {
					msg = "Error" + originCode;
				}
			} else {
				// If code is 12, the text is "Bad" and originCode is 6, the message is
				// "Error12:Bad(6)"; an originCode of 0 leaves off the parenthesis.
				msg = "Error" + code + ":" + msg;
				if (originCode != 0) {
					msg += "(" + originCode + ")";
				}
			}
		}
		
		return msg;
	}
}
