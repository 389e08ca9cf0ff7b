package com.velrerix.umap.utils;

import android.content.Context;
import android.text.TextUtils;

import com.velrerix.coreservice.robotcontrolsdk.RobotControlManager;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.umap.R;
import com.velrerix.umap.response.BaseResponse;

public class UMapCodeUtils {
	
	public static void convertCodeByTcp(BaseResponse response, CodeException e) {
		if (response == null || e == null) {
			return;
		}
		
		convertCodeByTcp(response, e.getCode());
	}
	
	/**
	 * When TCP is down, every code becomes 2200. Otherwise 4 and 5 become 2200, 6 becomes 2201,
	 * and other codes leave the response code untouched. The origin code is always set to tcpCode.
	 */
	public static void convertCodeByTcp(BaseResponse response, int tcpCode) {
		if (response == null) {
			return;
		}
        
        if (!RobotControlManager.Companion.get().isTcpConnected()) {
			response.setCode(2200);
			response.setOriginCode(tcpCode);
    		return;
    	}
        
        // map TCP result codes to umap error codes, keeping the original code
        switch (tcpCode) {
			case 4:
			case 5:
				response.setCode(2200);
				break;
			case 6:
				response.setCode(2201);
				break;
		}
        response.setOriginCode(tcpCode);
	}
	
	public static String getCodeMsg(Context context, int code, int originCode) {
		if (context == null) {
			return null;
		}
		
		String msg = null;

		int msgId = 0;
		switch (code) {
			// Codes 0 and 1 produce no message, so the method returns null.
			case 0:
			case 1:
				break;
				
			case 4:
				msgId = R.string.umap_err_timeout;
				break;
			case 5:
				msgId = R.string.umap_err_canceled;
				break;
			case 6:
				msgId = R.string.umap_err_operate_not_support;
				break;

			case 300:
				msgId = R.string.umap_err_param;
				break;
			case 460:
				msgId = R.string.umap_err_dispatch;
				break;

			case 1000:
				msgId = R.string.umap_err_no_permission;
				break;
				
			case 1001:
				msgId = R.string.umap_err_file_sys_un_mounted;
				break;
			case 1002:
				msgId = R.string.umap_err_file_no_enough_space;
				break;
			case 1003:
				msgId = R.string.umap_err_file_not_exists;
				break;
			case 1004:
				msgId = R.string.umap_err_file_damaged;
				break;
			case 1005:
				msgId = R.string.umap_err_file_parse;
				break;
			case 1006:
				msgId = R.string.umap_err_file_zip;
				break;
			case 1007:
				msgId = R.string.umap_err_file_bak;
				break;
				
			case 2000:
				msgId = R.string.umap_err_ftp_not_connect;
				break;
			case 2001:
				msgId = R.string.umap_err_ftp_connect_fail;
				break;
			case 2002:
				msgId = R.string.umap_err_ftp_upload;
				break;
			case 2003:
				msgId = R.string.umap_err_ftp_download;
				break;
				
			case 2200:
				msgId = R.string.umap_err_tcp_not_connect;
				break;
			case 2201:
				msgId = R.string.umap_err_tcp_timeout;
				break;
			case 2202:
				msgId = R.string.umap_err_tcp;
				break;
				
			case 3200:
				msgId = R.string.umap_err_write_u_map;
				break;
				
			case 3500:
				msgId = R.string.umap_err_delete;
				break;
				
			case 4000:
				msgId = R.string.umap_err_upgrade;
				break;
				
			case 5000:
				msgId = R.string.umap_err_set_map;
				break;
				
			case 6000:
				msgId = R.string.umap_err_switch_pallet;
				break;
				
			case 3:
				msgId = R.string.umap_err_unknow;
				break;
				
			case 2501:
				msgId = R.string.umap_err_file_bak;
				break;
				
			case 2502:
				msgId = R.string.umap_err_file_bak;
				break;
				
			case 2503:
				msgId = R.string.umap_err_file_zip;
				break;
				
			case 2505:
				msgId = R.string.umap_err_upgrade;
				break;
				
			// Any code not listed falls back to the generic unknown-error text.
			default:
				msgId = R.string.umap_err_unknow;
				break;
		}
		// Message format: code 2200 with origin 4 gives "Error2200:<text>(4)". If the string
		// lookup fails, the result is "Error<originCode>", or null when originCode is 0.
		if (msgId != 0) {
			try {
				msg = context.getString(msgId);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(msg)) {
				if (originCode != 0) {
					msg = "Error" + originCode;
				}
			} else {
				msg = "Error" + code + ":" + msg;
				if (originCode != 0) {
					msg += "(" + originCode + ")";
				}
			}
		}
		
		return msg;
	}
}
