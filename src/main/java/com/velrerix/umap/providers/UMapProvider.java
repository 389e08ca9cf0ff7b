/*
 * Serves map operations to other apps through content-provider calls, with the request passed as
 * JSON in the selection argument and the outcome returned as JSON. query, delete and update each
 * match the URI path to an operation code and parse the selection with Gson into that operation's
 * request type. They then ask the UMapManager singleton for a RunTask from its reader, editor,
 * uploader or downloader. After execute() the calling thread waits on a per-call lock until the
 * task's success or failure callback sets a flag and notifies. query hands back a cursor with a
 * single KEY_RESPONSE column holding the response JSON, while delete and update reduce the outcome
 * to 1 or -1.
 */
package com.velrerix.umap.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.velrerix.coreservice.robotcontrol.message.map.Location;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.callback.IUMapCallback;
import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.request.BaseRequest;
import com.velrerix.umap.request.DownloadRequest;
import com.velrerix.umap.request.ModifyMapNameRequest;
import com.velrerix.umap.request.ReadRequest;
import com.velrerix.umap.request.RelocationRequest;
import com.velrerix.umap.request.UploadRequest;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.RunTask;
import com.velrerix.umap.utils.MapFileUtils;

public class UMapProvider extends ContentProvider {
	
	/**
	 * Authority shared by HOST_URI and the matcher entries; both read it once when the class is
	 * initialised, so assigning a new value afterwards changes neither.
	 */
	public static String HOST = "com.velrerix.delivery.settings.umap.contentprovider";
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	//对外提供接口路径
	public static final String PATH_READ              = "read";
	public static final String PATH_WRITE             = "write";
	public static final String PATH_DELETE            = "delete";
	public static final String PATH_UPLOAD            = "upload";
	public static final String PATH_DOWNLOAD          = "download";
	public static final String PATH_USE_MAP           = "use_map";
	public static final String PATH_UPGRADE_MAP       = "upgrade_map";
	public static final String PATH_UPGRADE_ALL_MAP   = "upgrade_all_map";
	public static final String PATH_MODIFY_MAP_NAME   = "modify_map_name";
	public static final String PATH_RELOCATION        = "relocation";

	//对外接口数据交换参数
	public static final String KEY_RESPONSE = "key_response";
	
	public static final  Uri HOST_URI  = Uri.parse("content://"+HOST);
	public static final  Uri READ_URI  = Uri.withAppendedPath(HOST_URI,PATH_READ);
	public static final  Uri WRITE_URI  = Uri.withAppendedPath(HOST_URI,PATH_WRITE);
	public static final  Uri DELETE_URI  = Uri.withAppendedPath(HOST_URI,PATH_DELETE);
	public static final  Uri UPLOAD_URI  = Uri.withAppendedPath(HOST_URI,PATH_UPLOAD);
	public static final  Uri DOWNLOAD_URI  = Uri.withAppendedPath(HOST_URI,PATH_DOWNLOAD);
	public static final  Uri USE_MAP_URI  = Uri.withAppendedPath(HOST_URI,PATH_USE_MAP);
	public static final  Uri UPGRADE_MAP_URI  = Uri.withAppendedPath(HOST_URI,PATH_UPGRADE_MAP);
	public static final  Uri UPGRADE_ALL_MAP_URI  = Uri.withAppendedPath(HOST_URI,PATH_UPGRADE_ALL_MAP);
	public static final  Uri MODIFY_MAP_NAME_URI  = Uri.withAppendedPath(HOST_URI,PATH_MODIFY_MAP_NAME);
	public static final  Uri RELOCATION_URI  = Uri.withAppendedPath(HOST_URI,PATH_RELOCATION);
	
	/**
	 * Codes the matcher returns for each path; the switches compare them directly, so they only
	 * need to differ from each other and from NO_MATCH.
	 */
	private static final int OP_TYPE_READ = 1;
	private static final int OP_TYPE_WRITE = 200;
	private static final int OP_TYPE_DELETE = 300;
	private static final int OP_TYPE_UPLOAD = 400;
	private static final int OP_TYPE_DOWNLOAD = 500;
	private static final int OP_TYPE_USE_MAP = 600;
	private static final int OP_TYPE_UPGRADE_MAP = 700;
	private static final int OP_TYPE_UPGRADE_ALL_MAP = 701;
	private static final int OP_TYPE_MODIFY_MAP_NAME = 800;
	private static final int OP_TYPE_RELOCATION = 900;
	
	static {
		// The two upgrade paths are registered here too, but no switch below has a case for their
		// codes, so they are answered as not supported.
		uriMatcher.addURI(HOST,PATH_READ,OP_TYPE_READ);
		uriMatcher.addURI(HOST,PATH_WRITE,OP_TYPE_WRITE);
		uriMatcher.addURI(HOST,PATH_DELETE,OP_TYPE_DELETE);
		uriMatcher.addURI(HOST,PATH_UPLOAD,OP_TYPE_UPLOAD);
		uriMatcher.addURI(HOST,PATH_DOWNLOAD,OP_TYPE_DOWNLOAD);
		uriMatcher.addURI(HOST,PATH_USE_MAP,OP_TYPE_USE_MAP);
		uriMatcher.addURI(HOST,PATH_UPGRADE_MAP,OP_TYPE_UPGRADE_MAP);
		uriMatcher.addURI(HOST,PATH_UPGRADE_ALL_MAP,OP_TYPE_UPGRADE_ALL_MAP);
		uriMatcher.addURI(HOST,PATH_MODIFY_MAP_NAME,OP_TYPE_MODIFY_MAP_NAME);
		uriMatcher.addURI(HOST,PATH_RELOCATION,OP_TYPE_RELOCATION);
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
		// Each call builds its own Gson, cursor, response and lock, so concurrent queries share no
		// state inside this method.
		Gson gson = new Gson();
		final String[] cols = {KEY_RESPONSE};
		// Fallback answer, filled by the write, upload and download callbacks, by the catch blocks
		// and by the unsupported-operation branch, and turned into the row after the switch when
		// no callback added one.
		final BaseResponse backResponse = new BaseResponse();
		final MatrixCursor cursor = new MatrixCursor(cols,1);
		// Monitor the callbacks notify; waiting on it makes the asynchronous task look synchronous
		// to the caller of query.
		final Object lock = new Object();
		// set by the callback, since its answer may come before the wait below begins
		final boolean[] answered = {false};

		// The selection string is the whole request as JSON; with null or empty selection nothing
		// can be parsed, so an ERR_PARAM row goes back at once without matching the URI.
		if(TextUtils.isEmpty(selection)) {
			backResponse.setCode(UMapCode.ERR_PARAM);
			backResponse.setMessage("params error");
			cursor.addRow(new Object[]{gson.toJson(backResponse)});
			return cursor;
		}
		// Every case follows the same steps: parse the selection, record the request on
		// backResponse, create the task, execute it, then wait until a callback sets the flag.
		switch(uriMatcher.match(uri)){
			case OP_TYPE_READ:
				ReadRequest readRequest = null;
				try {
					// A malformed selection makes fromJson throw, which the catch below turns into
					// an ERROR answer carrying the parser's message.
					readRequest = gson.fromJson(selection, ReadRequest.class);
					
					
					// readRequest is assigned inside the try after being declared null, so it is
					// not effectively final and the callback cannot capture it; this final copy is
					// what the callback uses.
					final BaseRequest request = readRequest;
					backResponse.setOriginRequest(request);
					RunTask runTask = UMapManager.getInstance().getReader().newReadMapTask(readRequest,new IUMapCallback<BaseResponse<ReadRequest,Object>>(){

						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(BaseResponse<ReadRequest,Object> response) {
							// On success the row is the task's own response, not backResponse, so
							// the origin request set above does not appear in it.
							String jsonStr = gson.toJson(response);
							// Runs before the row is added and before the waiting thread is
							// released, so this permission call has finished by the time query
							// returns.
							MapFileUtils.generateMapFolderPermission(UMapManager.getInstance().getContext(), request.getMapId(), request.getToPackage(), UMapManager.getInstance().getProviderAuth(), true, false);
							cursor.addRow(new Object[]{jsonStr});
							// Setting the flag and notifying while holding the lock means the
							// waiting thread either sees the flag before it sleeps or is woken
							// after it.
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}

						@Override
						public void onFail(CodeException exception) {
							// This fresh response shadows the outer backResponse, so the failure
							// row carries only the code and message, without the origin request.
							BaseResponse<ReadRequest,Object> backResponse = new BaseResponse<>();
							// Prefer the exception's state message and fall back to getMessage()
							// when that is null or empty.
							String msg = exception.getStateMsg();
							if(TextUtils.isEmpty(msg)) {
								msg = exception.getMessage();
							}
							backResponse.setCode(exception.getCode());
							backResponse.setMessage(msg);
							String jsonStr = gson.toJson(backResponse);
							cursor.addRow(new Object[]{jsonStr});
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}
					});
					runTask.execute();
					// Loops on the flag rather than waiting once, so a spurious wakeup cannot end
					// the wait early; there is no time limit, so query returns only after a
					// callback runs or the thread is interrupted.
					synchronized (lock) {
						while (!answered[0]) {
							lock.wait();
						}
					}
					
				}catch (Throwable e) {
					e.printStackTrace();
					backResponse.setCode(UMapCode.ERROR);
					backResponse.setMessage(e.getMessage());
				}
				break;




			// Write answers through the shared backResponse: success copies the task's response
			// into it, failure sets code and message, and the row is added after the switch.
			case OP_TYPE_WRITE:
				WriteRequest writeRequest = null;
				try {
					writeRequest = gson.fromJson(selection, WriteRequest.class);
					backResponse.setOriginRequest(writeRequest);
					RunTask runTask = UMapManager.getInstance().getEditor().newWriteMapTask(writeRequest, new IUMapCallback<BaseResponse>() {
						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(BaseResponse response) {
							// This write to backResponse happens before the synchronized block
							// below, so the waiting thread sees it once it reacquires the lock.
							backResponse.updateByResponse(response);
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}

						@Override
						public void onFail(CodeException exception) {
							String msg = exception.getStateMsg();
							if (TextUtils.isEmpty(msg)) {
								msg = exception.getMessage();
							}

							backResponse.setCode(exception.getCode());
							backResponse.setMessage(msg);

							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}
					});
					runTask.execute();
					synchronized (lock) {
						while (!answered[0]) {
							lock.wait();
						}
					}
				}catch (Throwable e) {
					e.printStackTrace();
					backResponse.setCode(UMapCode.ERROR);
					backResponse.setMessage(e.getMessage());
				}
				break;




			// Delete in query yields a row either from the task's response or, on failure, from a
			// fresh response holding only code and message.
			case OP_TYPE_DELETE:
				BaseRequest deleteRequest = null;
				try {
					deleteRequest = gson.fromJson(selection, BaseRequest.class);
					backResponse.setOriginRequest(deleteRequest);
					RunTask runTask = UMapManager.getInstance().getEditor().newDeleteMapTask(deleteRequest, new IUMapCallback<BaseResponse>() {
						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(BaseResponse response) {
							String jsonStr = gson.toJson(response);
							cursor.addRow(new Object[]{jsonStr});
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}

						@Override
						public void onFail(CodeException exception) {
							BaseResponse<ReadRequest,Object> backResponse = new BaseResponse<>();
							String msg = exception.getStateMsg();
							if(TextUtils.isEmpty(msg)) {
								msg = exception.getMessage();
							}
							backResponse.setCode(exception.getCode());
							backResponse.setMessage(msg);
							String jsonStr = gson.toJson(backResponse);
							cursor.addRow(new Object[]{jsonStr});
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}
					});
					runTask.execute();
					synchronized (lock) {
						while (!answered[0]) {
							lock.wait();
						}
					}
				}catch (Throwable e) {
					e.printStackTrace();
					backResponse.setCode(UMapCode.ERROR);
					backResponse.setMessage(e.getMessage());
				}
				break;





			case OP_TYPE_UPLOAD:
				UploadRequest uploadRequest = null;
				try {
					uploadRequest = gson.fromJson(selection, UploadRequest.class);
					backResponse.setOriginRequest(uploadRequest);
					// onProgressChange is left empty, so progress reports are dropped; only the
					// final success or failure reaches backResponse.
					RunTask runTask = UMapManager.getInstance().getUploader().newUploadMapToRobotTask(uploadRequest, new IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>>() {
						@Override
						public void onProgressChange(UploadRequest request, float process) {

						}

						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(BaseResponse<UploadRequest, Boolean> response) {
							backResponse.updateByResponse(response);
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}

						@Override
						public void onFail(CodeException exception) {
							String msg = exception.getStateMsg();
							if(TextUtils.isEmpty(msg)) {
								msg = exception.getMessage();
							}
							backResponse.setCode(exception.getCode());
							backResponse.setMessage(msg);
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}
					});
					runTask.execute();
					synchronized (lock) {
						while (!answered[0]) {
							lock.wait();
						}
					}
				}catch (Throwable e) {
					e.printStackTrace();
					backResponse.setCode(UMapCode.ERROR);
					backResponse.setMessage(e.getMessage());
				}
				break;





			case OP_TYPE_DOWNLOAD:
				DownloadRequest downloadRequest = null;
				try {
					downloadRequest = gson.fromJson(selection, DownloadRequest.class);
					backResponse.setOriginRequest(downloadRequest);
					// Same pattern as upload, so the JSON row built after the switch also carries
					// the origin download request.
					RunTask runTask = UMapManager.getInstance().getDownloader().newDownloadMapFromRobotTask(downloadRequest, new IUMapProgressCallback<DownloadRequest, BaseResponse<DownloadRequest, Boolean>>() {
						@Override
						public void onProgressChange(DownloadRequest request, float process) {

						}

						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(BaseResponse<DownloadRequest, Boolean> response) {
							backResponse.updateByResponse(response);

							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}

						@Override
						public void onFail(CodeException exception) {
							String msg = exception.getStateMsg();
							if(TextUtils.isEmpty(msg)) {
								msg = exception.getMessage();
							}
							backResponse.setCode(exception.getCode());
							backResponse.setMessage(msg);

							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}
					});
					runTask.execute();
					synchronized (lock) {
						while (!answered[0]) {
							lock.wait();
						}
					}
				}catch (Throwable e) {
					e.printStackTrace();
					backResponse.setCode(UMapCode.ERROR);
					backResponse.setMessage(e.getMessage());
				}
				break;





			case OP_TYPE_USE_MAP:
				WriteRequest useMapRequest = null;
				try {
					// Use-map parses the same WriteRequest type as write, but the editor's useMap
					// supplies the task and its answer is added as a row directly.
					useMapRequest = gson.fromJson(selection, WriteRequest.class);
					backResponse.setOriginRequest(useMapRequest);
					RunTask runTask = UMapManager.getInstance().getEditor().useMap(useMapRequest, new IUMapCallback<BaseResponse>() {
						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(BaseResponse response) {
							String jsonStr = gson.toJson(response);
							cursor.addRow(new Object[]{jsonStr});
							
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}

						@Override
						public void onFail(CodeException exception) {
							BaseResponse<WriteRequest,Object> backResponse = new BaseResponse<>();
							String msg = exception.getStateMsg();
							if(TextUtils.isEmpty(msg)) {
								msg = exception.getMessage();
							}
							backResponse.setCode(exception.getCode());
							backResponse.setMessage(msg);
							String jsonStr = gson.toJson(backResponse);
							cursor.addRow(new Object[]{jsonStr});
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}
					});
					runTask.execute();
					synchronized (lock) {
						while (!answered[0]) {
							lock.wait();
						}
					}
				}catch (Throwable e) {
					e.printStackTrace();
					backResponse.setCode(UMapCode.ERROR);
					backResponse.setMessage(e.getMessage());
				}
				break;





			case OP_TYPE_MODIFY_MAP_NAME:
				ModifyMapNameRequest modifyRequest = null;
				try {
					modifyRequest = gson.fromJson(selection, ModifyMapNameRequest.class);
					backResponse.setOriginRequest(modifyRequest);
					// On success the row is the task's response, whose data type is String.
					RunTask runTask = UMapManager.getInstance().getEditor().modifyMapName(modifyRequest, new IUMapCallback<BaseResponse<? extends BaseRequest, String>>() {
						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(BaseResponse<? extends BaseRequest, String> response) {
							String jsonStr = gson.toJson(response);
							cursor.addRow(new Object[]{jsonStr});
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}

						@Override
						public void onFail(CodeException exception) {
							BaseResponse<ReadRequest,Object> backResponse = new BaseResponse<>();
							String msg = exception.getStateMsg();
							if(TextUtils.isEmpty(msg)) {
								msg = exception.getMessage();
							}
							backResponse.setCode(exception.getCode());
							backResponse.setMessage(msg);
							String jsonStr = gson.toJson(backResponse);
							cursor.addRow(new Object[]{jsonStr});
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}
					});
					runTask.execute();
					synchronized (lock) {
						while (!answered[0]) {
							lock.wait();
						}
					}
				}catch (Throwable e) {
					e.printStackTrace();
					backResponse.setCode(UMapCode.ERROR);
					backResponse.setMessage(e.getMessage());
				}
				break;





			case OP_TYPE_RELOCATION:
				RelocationRequest relocationRequest = null;
				try {
					relocationRequest = gson.fromJson(selection, RelocationRequest.class);
					backResponse.setOriginRequest(relocationRequest);
					// On success the row is the task's response, whose data is a Location.
					RunTask runTask = UMapManager.getInstance().getEditor().newRelocationTask(relocationRequest, new IUMapCallback<BaseResponse<RelocationRequest,Location>>() {
						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(BaseResponse<RelocationRequest,Location> response) {
							String jsonStr = gson.toJson(response);
							cursor.addRow(new Object[]{jsonStr});
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}

						@Override
						public void onFail(CodeException exception) {
							BaseResponse<ReadRequest,Object> backResponse = new BaseResponse<>();
							String msg = exception.getStateMsg();
							if(TextUtils.isEmpty(msg)) {
								msg = exception.getMessage();
							}
							backResponse.setCode(exception.getCode());
							backResponse.setMessage(msg);
							String jsonStr = gson.toJson(backResponse);
							cursor.addRow(new Object[]{jsonStr});
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}
					});
					runTask.execute();
					synchronized (lock) {
						while (!answered[0]) {
							lock.wait();
						}
					}
				}catch (Throwable e) {
					e.printStackTrace();
					backResponse.setCode(UMapCode.ERROR);
					backResponse.setMessage(e.getMessage());
				}
				break;






			// Reached by NO_MATCH and by the upgrade codes; the row is added here, so the check
			// after the switch adds nothing more.
			default:
				{
					backResponse.setCode(UMapCode.ERR_OPERATE_NOT_SUPPORT);
					backResponse.setMessage("operate not support");
					String jsonStr = gson.toJson(backResponse);
					cursor.addRow(new Object[]{jsonStr});
					break;
				}
		}
		// write, upload and download answer through backResponse, as does a failure to run a task
		if (cursor.getCount() == 0) {
			// If a catch ran after a callback had already added a row, that row stays and the
			// ERROR set in the catch is not returned.
			cursor.addRow(new Object[]{gson.toJson(backResponse)});
		}
		return cursor;
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri) {
		return null;
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		// Inserts are not handled; every call returns null without creating a task.
		return null;
	}

	/**
	 * Accepts only the delete path and, like query, takes the request JSON from selection; the
	 * caller learns only whether backResponse ends in success, as 1, or not, as -1.
	 */
	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		Gson gson = new Gson();
		BaseResponse backResponse = new BaseResponse();
		final Object lock = new Object();
		// set by the callback, since its answer may come before the wait below begins
		final boolean[] answered = {false};
		final String[] cols = {KEY_RESPONSE};
		final MatrixCursor cursor = new MatrixCursor(cols,1);
		
		// Any path other than delete, including write, only gets ERR_OPERATE_NOT_SUPPORT set, and
		// the result is whatever isSuccess reports for that code.
		switch(uriMatcher.match(uri)){
			case OP_TYPE_DELETE:
				BaseRequest deleteRequest = null;
				try {
				deleteRequest = gson.fromJson(selection, BaseRequest.class);
				backResponse.setOriginRequest(deleteRequest);
				RunTask runTask = UMapManager.getInstance().getEditor().newDeleteMapTask(deleteRequest, new IUMapCallback<BaseResponse>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(BaseResponse response) {
						String jsonStr = gson.toJson(response);
						cursor.addRow(new Object[]{jsonStr});
						synchronized (lock) {
							answered[0] = true;
							lock.notifyAll();
						}
					}

					@Override
					public void onFail(CodeException exception) {
						String msg = exception.getStateMsg();
						if(TextUtils.isEmpty(msg)) {
							msg = exception.getMessage();
						}
						// Failure writes into the outer backResponse, so its code decides the
						// return value below.
						backResponse.setCode(exception.getCode());
						backResponse.setMessage(msg);
						String jsonStr = gson.toJson(backResponse);
						cursor.addRow(new Object[]{jsonStr});
						synchronized (lock) {
							answered[0] = true;
							lock.notifyAll();
						}
					}
				});
				runTask.execute();
				synchronized (lock) {
					while (!answered[0]) {
						lock.wait();
					}
				}
			}catch (Throwable e) {
				e.printStackTrace();
				backResponse.setCode(UMapCode.ERROR);
				backResponse.setMessage(e.getMessage());
			}
				break;
			default:
				{
				backResponse.setCode(UMapCode.ERR_OPERATE_NOT_SUPPORT);
				backResponse.setMessage("operate not support");
			}
		}
		// The result depends only on backResponse: onSuccess leaves it as built with the origin
		// request, while onFail and the catch set its code.
		return backResponse.isSuccess() ? 1 : -1;
	}

	/**
	 * Mirrors query's dispatch for write, delete, upload, download, use-map, rename and
	 * relocation; ContentValues are ignored, the request JSON again comes from selection, and the
	 * outcome is reduced to 1 or -1.
	 */
	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
		Gson gson = new Gson();
		BaseResponse backResponse = new BaseResponse();
		final Object lock = new Object();
		// set by the callback, since its answer may come before the wait below begins
		final boolean[] answered = {false};
		final String[] cols = {KEY_RESPONSE};
		final MatrixCursor cursor = new MatrixCursor(cols, 1);

		switch(uriMatcher.match(uri)){
			case OP_TYPE_WRITE:
				WriteRequest writeRequest = null;
				try {
					writeRequest = gson.fromJson(selection, WriteRequest.class);
					backResponse.setOriginRequest(writeRequest);
					RunTask runTask = UMapManager.getInstance().getEditor().newWriteMapTask(writeRequest, new IUMapCallback<BaseResponse>() {
						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(BaseResponse response) {
							// Write, upload and download copy the task's response into
							// backResponse on success, so for these three the task's result
							// reaches the return value.
							backResponse.updateByResponse(response);
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}

						@Override
						public void onFail(CodeException exception) {
							String msg = exception.getStateMsg();
							if (TextUtils.isEmpty(msg)) {
								msg = exception.getMessage();
							}

							backResponse.setCode(exception.getCode());
							backResponse.setMessage(msg);

							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}
					});
					runTask.execute();
					synchronized (lock) {
						while (!answered[0]) {
							lock.wait();
						}
					}
				}catch (Throwable e) {
					e.printStackTrace();
					backResponse.setCode(UMapCode.ERROR);
					backResponse.setMessage(e.getMessage());
				}
				break;
			// Unlike delete in query, failure here sets the outer backResponse instead of a fresh
			// one, so the failing code reaches the return value.
			case OP_TYPE_DELETE:
				BaseRequest deleteRequest = null;
				try {
					deleteRequest = gson.fromJson(selection, BaseRequest.class);
					backResponse.setOriginRequest(deleteRequest);
					RunTask runTask = UMapManager.getInstance().getEditor().newDeleteMapTask(deleteRequest, new IUMapCallback<BaseResponse>() {
						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(BaseResponse response) {
							String jsonStr = gson.toJson(response);
							cursor.addRow(new Object[]{jsonStr});
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}

						@Override
						public void onFail(CodeException exception) {
							String msg = exception.getStateMsg();
							if(TextUtils.isEmpty(msg)) {
								msg = exception.getMessage();
							}
							backResponse.setCode(exception.getCode());
							backResponse.setMessage(msg);
							String jsonStr = gson.toJson(backResponse);
							cursor.addRow(new Object[]{jsonStr});
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}
					});
					runTask.execute();
					synchronized (lock) {
						while (!answered[0]) {
							lock.wait();
						}
					}
				}catch (Throwable e) {
					e.printStackTrace();
					backResponse.setCode(UMapCode.ERROR);
					backResponse.setMessage(e.getMessage());
				}
				break;





			// Progress reports are dropped as in query; only the final result updates
			// backResponse.
			case OP_TYPE_UPLOAD:
				UploadRequest uploadRequest = null;
				try {
					uploadRequest = gson.fromJson(selection, UploadRequest.class);
					backResponse.setOriginRequest(uploadRequest);
					RunTask runTask = UMapManager.getInstance().getUploader().newUploadMapToRobotTask(uploadRequest, new IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>>() {
						@Override
						public void onProgressChange(UploadRequest request, float process) {

						}

						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(BaseResponse<UploadRequest, Boolean> response) {
							backResponse.updateByResponse(response);
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}

						@Override
						public void onFail(CodeException exception) {
							String msg = exception.getStateMsg();
							if(TextUtils.isEmpty(msg)) {
								msg = exception.getMessage();
							}
							backResponse.setCode(exception.getCode());
							backResponse.setMessage(msg);
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}
					});
					runTask.execute();
					synchronized (lock) {
						while (!answered[0]) {
							lock.wait();
						}
					}
				}catch (Throwable e) {
					e.printStackTrace();
					backResponse.setCode(UMapCode.ERROR);
					backResponse.setMessage(e.getMessage());
				}
				break;





			// Download follows the upload pattern, with newDownloadMapFromRobotTask supplying the
			// task.
			case OP_TYPE_DOWNLOAD:
				DownloadRequest downloadRequest = null;
				try {
					downloadRequest = gson.fromJson(selection, DownloadRequest.class);
					backResponse.setOriginRequest(downloadRequest);
					RunTask runTask = UMapManager.getInstance().getDownloader().newDownloadMapFromRobotTask(downloadRequest, new IUMapProgressCallback<DownloadRequest, BaseResponse<DownloadRequest, Boolean>>() {
						@Override
						public void onProgressChange(DownloadRequest request, float process) {

						}

						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(BaseResponse<DownloadRequest, Boolean> response) {
							backResponse.updateByResponse(response);

							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}

						@Override
						public void onFail(CodeException exception) {
							String msg = exception.getStateMsg();
							if(TextUtils.isEmpty(msg)) {
								msg = exception.getMessage();
							}
							backResponse.setCode(exception.getCode());
							backResponse.setMessage(msg);

							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}
					});
					runTask.execute();
					synchronized (lock) {
						while (!answered[0]) {
							lock.wait();
						}
					}
				}catch (Throwable e) {
					e.printStackTrace();
					backResponse.setCode(UMapCode.ERROR);
					backResponse.setMessage(e.getMessage());
				}
				break;





			// For use-map, rename and relocation, success only adds a cursor row and leaves
			// backResponse as built, while failure sets its code.
			case OP_TYPE_USE_MAP:
				WriteRequest useMapRequest = null;
				try {
					useMapRequest = gson.fromJson(selection, WriteRequest.class);
					backResponse.setOriginRequest(useMapRequest);
					RunTask runTask = UMapManager.getInstance().getEditor().useMap(useMapRequest, new IUMapCallback<BaseResponse>() {
						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(BaseResponse response) {
							String jsonStr = gson.toJson(response);
							cursor.addRow(new Object[]{jsonStr});

							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}

						@Override
						public void onFail(CodeException exception) {
							String msg = exception.getStateMsg();
							if(TextUtils.isEmpty(msg)) {
								msg = exception.getMessage();
							}
							backResponse.setCode(exception.getCode());
							backResponse.setMessage(msg);
							String jsonStr = gson.toJson(backResponse);
							cursor.addRow(new Object[]{jsonStr});
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}
					});
					runTask.execute();
					synchronized (lock) {
						while (!answered[0]) {
							lock.wait();
						}
					}
				}catch (Throwable e) {
					e.printStackTrace();
					backResponse.setCode(UMapCode.ERROR);
					backResponse.setMessage(e.getMessage());
				}
				break;





			// The rename request type is ModifyMapNameRequest; its success response carries a
			// String.
			case OP_TYPE_MODIFY_MAP_NAME:
				ModifyMapNameRequest modifyRequest = null;
				try {
					modifyRequest = gson.fromJson(selection, ModifyMapNameRequest.class);
					backResponse.setOriginRequest(modifyRequest);
					RunTask runTask = UMapManager.getInstance().getEditor().modifyMapName(modifyRequest, new IUMapCallback<BaseResponse<? extends BaseRequest, String>>() {
						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(BaseResponse<? extends BaseRequest, String> response) {
							String jsonStr = gson.toJson(response);
							cursor.addRow(new Object[]{jsonStr});
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}

						@Override
						public void onFail(CodeException exception) {
							String msg = exception.getStateMsg();
							if(TextUtils.isEmpty(msg)) {
								msg = exception.getMessage();
							}
							backResponse.setCode(exception.getCode());
							backResponse.setMessage(msg);
							String jsonStr = gson.toJson(backResponse);
							cursor.addRow(new Object[]{jsonStr});
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}
					});
					runTask.execute();
					synchronized (lock) {
						while (!answered[0]) {
							lock.wait();
						}
					}
				}catch (Throwable e) {
					e.printStackTrace();
					backResponse.setCode(UMapCode.ERROR);
					backResponse.setMessage(e.getMessage());
				}
				break;





			// The relocation task's success response carries a Location, which goes only into the
			// cursor row.
			case OP_TYPE_RELOCATION:
				RelocationRequest relocationRequest = null;
				try {
					relocationRequest = gson.fromJson(selection, RelocationRequest.class);
					backResponse.setOriginRequest(relocationRequest);
					RunTask runTask = UMapManager.getInstance().getEditor().newRelocationTask(relocationRequest, new IUMapCallback<BaseResponse<RelocationRequest,Location>>() {
						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(BaseResponse<RelocationRequest,Location> response) {
							String jsonStr = gson.toJson(response);
							cursor.addRow(new Object[]{jsonStr});
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}

						@Override
						public void onFail(CodeException exception) {
							String msg = exception.getStateMsg();
							if(TextUtils.isEmpty(msg)) {
								msg = exception.getMessage();
							}
							backResponse.setCode(exception.getCode());
							backResponse.setMessage(msg);
							String jsonStr = gson.toJson(backResponse);
							cursor.addRow(new Object[]{jsonStr});
							synchronized (lock) {
								answered[0] = true;
								lock.notifyAll();
							}
						}
					});
					runTask.execute();
					synchronized (lock) {
						while (!answered[0]) {
							lock.wait();
						}
					}
				}catch (Throwable e) {
					e.printStackTrace();
					backResponse.setCode(UMapCode.ERROR);
					backResponse.setMessage(e.getMessage());
				}
				break;


			// Unmatched URIs and the upgrade codes end here with ERR_OPERATE_NOT_SUPPORT.
			default:
			{
				backResponse.setCode(UMapCode.ERR_OPERATE_NOT_SUPPORT);
				backResponse.setMessage("operate not support");
			}
		}
		// 1 when backResponse reports success, -1 otherwise, the same reduction as delete.
		return backResponse.isSuccess() ? 1 : -1;
	}
}
