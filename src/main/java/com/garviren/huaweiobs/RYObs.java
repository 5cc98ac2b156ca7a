/*
 * Exposes Huawei OBS object storage to Weex JavaScript. init creates the ObsClient, the data model
 * and the download directory that the OBS methods rely on, so it must run before them. Each JS
 * method checks its options, builds an SDK request, runs it off the UI thread and answers once
 * through its JSCallback, with RYObsDataModel turning SDK results into JSON. Uploads and downloads
 * also stream onProgress, onSuccess and onFailure events to long-lived listener callbacks
 * registered by the set and remove listener methods. Success replies carry status true, and
 * failure replies carry a code and a msg.
 */
package com.garviren.huaweiobs;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.DeleteObjectRequest;
import com.obs.services.model.DeleteObjectResult;
import com.obs.services.model.DeleteObjectsRequest;
import com.obs.services.model.DeleteObjectsResult;
import com.obs.services.model.DownloadFileRequest;
import com.obs.services.model.DownloadFileResult;
import com.obs.services.model.GetObjectMetadataRequest;
import com.obs.services.model.KeyAndVersion;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;
import com.obs.services.model.PutObjectRequest;
import com.obs.services.model.PutObjectResult;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RYObs extends WXModule {
    /**
     * Shared by every OBS call and created only in init, which closes any earlier client first.
     */
    private ObsClient client;
    /**
     * Stateless converter from SDK results to JSON, created in init and used by headObject,
     * listObject and both delete methods.
     */
    private RYObsDataModel dataModel;
    /**
     * Local base directory for downloads, created on disk in init; downloadObject resolves its
     * relative path against it and rejects anything that resolves outside it.
     */
    private String docPath;
    /**
     * Kept by setUploadListener and set by setDownloadListener; null means events are dropped.
     * These callbacks receive repeated invokeAndKeepAlive calls instead of the one-shot invoke
     * used for method replies.
     */
    private JSCallback uploadListenCallback;
    private JSCallback downloadListenCallback;


    /**
     * With uiThread = false, Weex runs the call off the UI thread, so the blocking SDK calls here
     * do not stall the UI; every JS method below uses the same setting.
     */
    @JSMethod(uiThread = false)
    public void init (JSONObject options, JSCallback callback) {

        // The permission request is asynchronous, so init carries on without waiting for the
        // user's answer.
        this.checkPermission();

        // Missing credentials end the call before any field changes, and the reply uses code 110
        // through callbackParam.
        if (!options.containsKey("accessKey") ||
            !options.containsKey("secretKey") ||
            !options.containsKey("endPoint")) {
            this.callbackParam(callback, "accessKey、secretKey和endPoint参数为必填");
            return;
        }
        this.dataModel = new RYObsDataModel();
        String ak = options.getString("accessKey");
        String sk = options.getString("secretKey");
        String endPoint = options.getString("endPoint");
        // The client and data model are replaced before docPath is checked. A failed docPath check
        // still leaves the new client in place. A client from an earlier init is closed first.
        if (this.client != null) {
            try {
                this.client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.client = new ObsClient(ak, sk, endPoint);

        if (!options.containsKey("docPath")) {
            // The message requires the native path that the JS side gets from
            // plus.io.convertLocalFileSystemURL('_doc'), which matches the '_doc/' form that
            // downloadObject reports back.
            this.callbackFail(callback, "docPath为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
            return;
        } else {
            this.docPath = options.getString("docPath");
            File dir = new File(this.docPath);
            if (!dir.exists()) {
                // mkdirs also creates any missing parent directories.
                dir.mkdirs();
            }
        }
        callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void setUploadListener (JSONObject options, JSCallback callback) {
        // Replaces any previous listener, which then gets no further upload events.
        this.uploadListenCallback = callback;

        JSONObject data = new JSONObject();
        data.put("status", true);
        // The immediate status true reply confirms registration, and invokeAndKeepAlive keeps the
        // callback usable for later progress and result events.
        this.uploadListenCallback.invokeAndKeepAlive(data);
    }

    @JSMethod(uiThread = false)
    public void removeUploadListener (JSONObject options, JSCallback callback) {
        if (this.uploadListenCallback != null) {
            // Once the field is cleared, invokeListener skips upload events, including those of an
            // upload already running.
            this.uploadListenCallback = null;
        }
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void uploadObject (JSONObject options, JSCallback callback) {
        // path is a local file to send, and key is the object name in the bucket.
        if (!options.containsKey("bucket") ||
            !options.containsKey("path") ||
            !options.containsKey("key")) {
            this.callbackParam(callback, "bucket、path和ke有参数为必填");
            return;
        }
        String bucket = options.getString("bucket");
        String path = options.getString("path");
        String key = options.getString("key");
        PutObjectRequest request = new PutObjectRequest(bucket, key);

        request.setFile(new File(path));
        // Progress, onSuccess and onFailure events all go to the upload listener. Without one
        // they are skipped.
        request.setProgressListener(new ProgressListener() {
            @Override
            public void progressChanged(ProgressStatus progressStatus) {
                JSONObject data = new JSONObject();
                data.put("eventType", "onProgress");
                data.put("key", key);
                data.put("currentSize", progressStatus.getTransferredBytes());
                data.put("totalSize", progressStatus.getTotalBytes());
                // The listener is read from the field at each event, so a listener set or removed
                // during an upload applies to the remaining events.
                invokeListener(uploadListenCallback, data);
            }
        });
        PutObjectResult result = null;
        try {
            result = this.client.putObject(request);
            // Only status 200 counts as success; any other status goes to the listener as
            // onFailure with that code.
            if (result.getStatusCode() == 200) {
                JSONObject data = new JSONObject();
                data.put("eventType", "onSuccess");
                data.put("key", key);
                this.invokeListener(this.uploadListenCallback, data);
            } else {
                JSONObject data = new JSONObject();
                data.put("eventType", "onFailure");
                data.put("key", key);
                data.put("statusCode", result.getStatusCode());
                this.invokeListener(this.uploadListenCallback, data);
            }
        } catch (ObsException e) {
            e.printStackTrace();
            JSONObject data = new JSONObject();
            data.put("eventType", "onFailure");
            data.put("key", key);
            data.put("statusCode", e.getResponseCode());
            this.invokeListener(this.uploadListenCallback, data);
            // An ObsException is reported twice: as onFailure on the listener and as a code and
            // msg on the direct callback.
            this.callbackFail(callback, e.getResponseCode(), "上传失败");
            return;
        } catch (IllegalArgumentException e) {
            // The SDK refuses an argument, such as a path that names no file, before any request.
            this.callbackParam(callback, e.getMessage());
            return;
        }
        // The direct callback reports that the call finished. The upload outcome, including a
        // non-200 status, is sent as a listener event. An ObsException is also answered as a failure.
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void headObject (JSONObject options, JSCallback callback) {
        if (!options.containsKey("bucket") ||
            !options.containsKey("key")) {
            this.callbackParam(callback, "bucket和key参数为必填");
            return;
        }
        String bucket = options.getString("bucket");
        String key = options.getString("key");
        GetObjectMetadataRequest request = new GetObjectMetadataRequest();
        request.setBucketName(bucket);
        request.setObjectKey(key);
        ObjectMetadata metadata;
        try {
            // Fetches only the object's metadata, not its content.
            metadata = this.client.getObjectMetadata(request);
        } catch (ObsException e) {
            this.callbackFail(callback, e.getResponseCode(), "获取元数据错误");
            return;
        }
        int code = metadata.getStatusCode();
        if (code == 200) {
            // The converted metadata is nested under result, next to status true.
            JSONObject metaData = this.dataModel.jsObjectMetadataResult(metadata);
            JSONObject result = new JSONObject();
            result.put("status", true);
            result.put("result", metaData);
            callback.invoke(result);
        } else {
            this.callbackFail(callback, code, "获取元数据错误");
        }
    }

    @JSMethod(uiThread = false)
    public void setDownloadListener (JSONObject options, JSCallback callback) {
        this.downloadListenCallback = callback;
        JSONObject data = new JSONObject();
        data.put("status", true);
        this.downloadListenCallback.invokeAndKeepAlive(data);
    }

    @JSMethod(uiThread = false)
    public void removeDownloadListener (JSONObject options, JSCallback callback) {
        if (this.downloadListenCallback != null) {
            this.downloadListenCallback = null;
        }
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void downloadObject (JSONObject options, JSCallback callback) {
        if (!options.containsKey("bucket") ||
                !options.containsKey("key") ||
                !options.containsKey("path")
            ) {
            this.callbackParam(callback, "bucket、key和path参数为必填");
            return;
        }
        String bucket = options.getString("bucket");
        String key = options.getString("key");
        String relativePath = options.getString("path");
        // The JS path is relative to docPath; for example, docPath /data/doc and path a/b.jpg give
        // /data/doc/a/b.jpg.
        String path = this.docPath + "/" + relativePath;
        // Paths such as ../x, which leave docPath after canonicalisation, are rejected with code
        // 110 before any download starts.
        if (!this.isInsideDocPath(path)) {
            this.callbackParam(callback, "path参数必须位于docPath目录内");
            return;
        }
        DownloadFileRequest downloadFileRequest = new DownloadFileRequest(bucket, key);

        downloadFileRequest.setDownloadFile(path);
        // Up to 5 parts run concurrently, each 5 * 1024 * 1024 = 5,242,880 bytes; a 12 MiB object
        // is fetched as three parts of 5, 5 and 2 MiB.
        downloadFileRequest.setTaskNum(5);
        downloadFileRequest.setPartSize(5 * 1024 * 1024);
        // Checkpointing lets the SDK record finished parts, so an interrupted download to the same
        // file can resume instead of starting over.
        downloadFileRequest.setEnableCheckpoint(true);

        downloadFileRequest.setProgressListener(new ProgressListener() {
            @Override
            public void progressChanged(ProgressStatus status) {
                JSONObject data = new JSONObject();
                data.put("eventType", "onProgress");
                data.put("key", key);
                data.put("currentSize", status.getTransferredBytes());
                data.put("totalSize", status.getTotalBytes());
                invokeListener(downloadListenCallback, data);
            }
        });

        try {
            DownloadFileResult result = this.client.downloadFile(downloadFileRequest);
            ObjectMetadata metaData = result.getObjectMetadata();
            if (metaData.getStatusCode() == 200) {
                JSONObject data = new JSONObject();
                data.put("eventType", "onSuccess");
                data.put("key", key);
                // The path is returned in the '_doc/' form the JS side uses, not as the absolute
                // native path.
                data.put("path", "_doc/" + relativePath);
                this.invokeListener(this.downloadListenCallback, data);
            } else {
                JSONObject data = new JSONObject();
                data.put("eventType", "onFailure");
                data.put("key", key);
                data.put("statusCode", metaData.getStatusCode());
                this.invokeListener(this.downloadListenCallback, data);
            }
        } catch (ObsException e) {
            e.printStackTrace();
            JSONObject data = new JSONObject();
            data.put("eventType", "onFailure");
            data.put("key", key);
            data.put("statusCode", e.getResponseCode());
            this.invokeListener(this.downloadListenCallback, data);
            this.callbackFail(callback, e.getResponseCode(), "下载失败");
            return;
        }
        // As with upload, the real outcome goes to the download listener. This callback marks
        // completion, or answers an ObsException as a failure.
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void listObject (JSONObject options, JSCallback callback) {
        if (!options.containsKey("bucket")) {
            this.callbackParam(callback, "bucket参数为必填");
            return ;
        }
        String bucket = options.getString("bucket");

        ListObjectsRequest request = new ListObjectsRequest();

        request.setBucketName(bucket);
        // Each optional setting is applied only when its key is present, otherwise the SDK default
        // holds; the nextMarker of one page can be passed back as marker to fetch the next page.
        if (options.containsKey("prefix")) {
            request.setPrefix(options.getString("prefix"));
        }
        if (options.containsKey("marker")) {
            request.setMarker(options.getString("marker"));
        }
        if (options.containsKey("delimiter")) {
            request.setDelimiter(options.getString("delimiter"));
        }
        if (options.containsKey("maxKeys")) {
            request.setMaxKeys(options.getIntValue("maxKeys"));
        }
        if (options.containsKey("listTimeout")) {
            request.setListTimeout(options.getIntValue("listTimeout"));
        }
        if (options.containsKey("requestPays")) {
            // The JS option requestPays sets the requester-pays flag.
            request.setRequesterPays(options.getBooleanValue("requestPays"));
        }
        ObjectListing result;
        try {
            result = this.client.listObjects(request);
        } catch (ObsException e) {
            this.callbackFail(callback, e.getResponseCode(), "列表失败");
            return;
        }
        int code = result.getStatusCode();
        if (code == 200) {
            JSONObject lResult = this.dataModel.jsObjectListResult(result);
            JSONObject callbackObject = new JSONObject();
            callbackObject.put("status", true);
            // The listing JSON is put under objectList instead of result.
            callbackObject.put("objectList", lResult);
            callback.invoke(callbackObject);
        } else {
            this.callbackFail(callback, result.getStatusCode(), "列表失败");
        }
    }

    @JSMethod(uiThread = false)
    public void deleteObject (JSONObject options, JSCallback callback) {
        if (!options.containsKey("bucket") ||
            !options.containsKey("key")) {
            this.callbackParam(callback, "bucket和key参数为必填");
            return ;
        }
        String bucket = options.getString("bucket");
        String key = options.getString("key");

        DeleteObjectRequest request = new DeleteObjectRequest();
        request.setBucketName(bucket);
        request.setObjectKey(key);
        DeleteObjectResult result;
        try {
            result = this.client.deleteObject(request);
        } catch (ObsException e) {
            JSONObject callbackObject = new JSONObject();
            callbackObject.put("code", e.getResponseCode());
            // Failures here reply with only a code and no msg, unlike the callbackFail helper.
            callback.invoke(callbackObject);
            return;
        }
        // 204 No Content is the usual reply to a successful delete, so it is accepted along with
        // 200.
        if (result.getStatusCode() == 200 ||
            result.getStatusCode() == 204) {
            JSONObject dResult = this.dataModel.jsDeleteObjectResult(result);
            JSONObject callbackObject = new JSONObject();
            callbackObject.put("status", true);
            callbackObject.put("result", dResult);
            callback.invoke(callbackObject);
        } else {
            JSONObject callbackObject = new JSONObject();
            callbackObject.put("code", result.getStatusCode());
            callback.invoke(callbackObject);
        }
    }

    @JSMethod(uiThread = false)
    public void deleteObjects (JSONObject options, JSCallback callback) {
        if (!options.containsKey("bucket") ||
            !options.containsKey("keyList")) {
            this.callbackParam(callback, "bucket和keyList参数为必填");
            return ;
        }
        String bucket = options.getString("bucket");
        JSONArray keyList = options.getJSONArray("keyList");

        KeyAndVersion[] kvs = new KeyAndVersion[keyList.size()];
        DeleteObjectsRequest request = new DeleteObjectsRequest();
        request.setBucketName(bucket);
        // Non-quiet mode makes the response list every deleted key as well as the errors, and the
        // data model returns both lists.
        request.setQuiet(false);
        for (int i = 0; i < keyList.size(); i++) {
            String objKey = keyList.getString(i);
            // Each entry is built from the key alone, with no version id.
            kvs[i] = new KeyAndVersion(objKey);
        }
        request.setKeyAndVersions(kvs);
        DeleteObjectsResult result = null;
        try {
            result = this.client.deleteObjects(request);
        } catch (Exception e) {
            e.printStackTrace();
            this.callbackFail(callback, "批量删除失败");
            return;
        }
        // A 200 or 204 reply can still hold per-key failures; those appear in the deleteErrorList
        // of result, not in the code.
        if (result.getStatusCode() == 200 ||
            result.getStatusCode() == 204) {
            JSONObject dResult = this.dataModel.jsDeleteObjectsResult(result);
            JSONObject callbackObject = new JSONObject();
            callbackObject.put("status", true);
            callbackObject.put("result", dResult);
            callback.invoke(callbackObject);
        } else {
            JSONObject callbackObject = new JSONObject();
            callbackObject.put("code", result.getStatusCode());
            callbackObject.put("msg", "批量删除失败");
            callback.invoke(callbackObject);
        }
    }

    /**
     * Collects only the storage permissions not yet granted and asks for them in one request;
     * nothing is requested when both are granted. The context is cast to Activity because
     * requestPermissions takes one, and 100 is passed as the request code.
     */
    private void checkPermission () {
        List<String> permissionList = new ArrayList<String>();
        if(ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED){
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if(ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if(permissionList.size() != 0 ) {
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(),
                    permissionList.toArray(new String[0]), 100);
        }
    }

    /**
     * Both paths are canonicalised, so '..' segments and symbolic links are resolved before the
     * comparison. The added trailing separator stops sibling names from matching: with base
     * /data/doc/, /data/docs/x is rejected even though it shares the /data/doc prefix. A path that
     * cannot be canonicalised counts as outside.
     */
    private boolean isInsideDocPath (String path) {
        try {
            String base = new File(this.docPath + "/").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void invokeListener (JSCallback listener, JSONObject data) {
        // A listener that was never set or was removed is null, and its events are skipped.
        if (listener != null) {
            listener.invokeAndKeepAlive(data);
        }
    }

    /**
     * Argument errors use the same code and msg shape as failures; the two-argument overload fixes
     * the code at 110.
     */
    private void callbackParam (JSCallback callback, int code, String msg) {
        JSONObject obj = new JSONObject();
        obj.put("code", code);
        obj.put("msg", msg);
        callback.invoke(obj);
    }
    private void callbackParam (JSCallback callback, String msg) {
        this.callbackParam(callback, 110, msg);
    }
    /**
     * Success replies carry only status, and the one-argument overload sets it to true.
     */
    private void callbackSucc (JSCallback callback, Boolean status) {
        JSONObject obj = new JSONObject();
        obj.put("status", status);
        callback.invoke(obj);
    }
    private void callbackSucc (JSCallback callback) {
        this.callbackSucc(callback, true);
    }
    /**
     * Failure replies carry the OBS response code; the two-argument overload uses 911 when there
     * is none.
     */
    private void callbackFail (JSCallback callback, int code, String msg) {
        JSONObject obj = new JSONObject();
        obj.put("code", code);
        obj.put("msg", msg);
        callback.invoke(obj);
    }
    private void callbackFail (JSCallback callback, String msg) {
        this.callbackFail(callback, 911, msg);
    }
}
