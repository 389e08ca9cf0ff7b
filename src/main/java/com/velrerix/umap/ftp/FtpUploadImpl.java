/*
 * Declares an upload entry point that receives a prepared FtpRequest.
 */
package com.velrerix.umap.ftp;

public class FtpUploadImpl {
	public void upload(FtpRequest request) {

	}
}
