/*
 * Converts Huawei OBS SDK result objects into fastjson JSONObject and JSONArray trees that RYObs
 * passes to its JS callbacks. Each package-private entry point builds one object from private
 * helpers that convert list items one at a time. One shared mapping reduces storage classes to
 * integer codes. The class holds no state, so one instance serves every call.
 */
package com.garviren.huaweiobs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obs.services.model.DeleteObjectResult;
import com.obs.services.model.DeleteObjectsResult;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsObject;
import com.obs.services.model.StorageClassEnum;

import java.util.List;

public class RYObsDataModel {
    /**
     * Used by headObject. lastModified is passed on as the SDK's Date value, whereas listing
     * entries convert it to epoch milliseconds.
     */
    JSONObject jsObjectMetadataResult(ObjectMetadata metadata) {
        int storageClass = this.jsStorageClass(metadata.getObjectStorageClass());

        JSONObject result = new JSONObject();
        result.put("lastModified", metadata.getLastModified());
        result.put("etag", metadata.getEtag());
        result.put("size", metadata.getContentLength());
        result.put("storageClass", storageClass);
        result.put("websiteRedirectLocation", metadata.getWebSiteRedirectLocation());
        // Holds the object's user-defined metadata map as the SDK returns it.
        result.put("metaData", metadata.getMetadata());
        return result;
    }

    /**
     * Maps STANDARD to 0, WARM to 1 and COLD to 2; any other value, including null, becomes -1. A
     * WARM object is therefore sent as storageClass 1.
     */
    private int jsStorageClass(StorageClassEnum obsSC) {
        if (obsSC == StorageClassEnum.STANDARD) {
            return 0;
        } else if (obsSC == StorageClassEnum.WARM) {
            return 1;
        } else if (obsSC == StorageClassEnum.COLD) {
            return 2;
        } else {
            return -1;
        }
    }

    private JSONObject jsContent (ObsObject o) {
        int storageClass = this.jsStorageClass(o.getMetadata().getObjectStorageClass());
        JSONObject obj = new JSONObject();
        obj.put("etag", o.getMetadata().getEtag());
        obj.put("key", o.getObjectKey());
        // getTime() yields epoch milliseconds, a plain number the JS side can pass to new Date().
        obj.put("lastModified", o.getMetadata().getLastModified().getTime());
        // owner is put in as the SDK's owner object, unconverted.
        obj.put("owner", o.getOwner());
        obj.put("size", o.getMetadata().getContentLength());
        obj.put("storageClass", storageClass);
        return obj;
    }

    private JSONArray jsContentList (List<ObsObject> list) {
        JSONArray array = new JSONArray();
        for (ObsObject o : list) {
            array.add(this.jsContent(o));
        }
        return array;
    }

    private JSONArray jsCommonPrefixesList (List<String> list) {
        JSONArray array = new JSONArray();
        for (String s : list) {
            JSONObject obj = new JSONObject();
            obj.put("prefix", s);
            array.add(obj);
        }
        return array;
    }
    JSONObject jsObjectListResult(ObjectListing listing) {
        JSONObject result = new JSONObject();

        // Common prefixes are the folder-like groups a delimiter produces; each one is wrapped as
        // an object with a single prefix field.
        JSONArray cpArray = this.jsCommonPrefixesList(listing.getCommonPrefixes());
        JSONArray ctArray = this.jsContentList(listing.getObjects());
        result.put("bucketName", listing.getBucketName());
        result.put("contentList", ctArray);
        result.put("commonPrefixesList", cpArray);
        result.put("delimiter", listing.getDelimiter());
        // Tells whether more keys remain beyond this page; JS reads it under this key exactly as
        // spelled, and fetches the rest by sending nextMarker back as marker.
        result.put("isTurncated", listing.isTruncated());
        result.put("marker", listing.getMarker());
        result.put("nextMarker", listing.getNextMarker());
        result.put("prefix", listing.getPrefix());
        // The bucket's location is exposed to JS as region.
        result.put("region", listing.getLocation());
        return result;
    }

    JSONObject jsDeleteObjectResult (DeleteObjectResult result) {
        JSONObject dResult = new JSONObject();
        dResult.put("isDeleteMarker", result.isDeleteMarker());
        dResult.put("versionID", result.getVersionId());
        return dResult;
    }

    private JSONObject jsDeleteObjectError (DeleteObjectsResult.ErrorResult errorResult) {
        JSONObject o = new JSONObject();
        o.put("key", errorResult.getObjectKey());
        o.put("code", errorResult.getErrorCode());
        o.put("message", errorResult.getMessage());
        return o;
    }

    private JSONArray jsDeleteObjectErrorList (List<DeleteObjectsResult.ErrorResult> errorList) {
        JSONArray array = new JSONArray();
        for (DeleteObjectsResult.ErrorResult e : errorList) {
            array.add(this.jsDeleteObjectError(e));
        }
        return array;
    }

    private JSONObject jsDeletedObject (DeleteObjectsResult.DeleteObjectResult deletedResult) {
        JSONObject o = new JSONObject();
        o.put("isDeleteMarker", deletedResult.isDeleteMarker());
        o.put("key", deletedResult.getObjectKey());
        o.put("deleteMarkerVersionID", deletedResult.getDeleteMarkerVersion());
        o.put("versionID", deletedResult.getVersion());
        return o;
    }

    private JSONArray jsDeleteObjectList (List<DeleteObjectsResult.DeleteObjectResult> deletedObjectResultList) {
        JSONArray array = new JSONArray();
        for (DeleteObjectsResult.DeleteObjectResult e : deletedObjectResultList) {
            array.add(this.jsDeletedObject(e));
        }
        return array;
    }

    /**
     * For example, deleting keys a and b where b fails yields a deletedObjectList holding a and a
     * deleteErrorList holding b's key, error code and message.
     */
    JSONObject jsDeleteObjectsResult (DeleteObjectsResult dResult) {
        JSONObject o = new JSONObject();
        JSONArray errorList = this.jsDeleteObjectErrorList(dResult.getErrorResults());
        JSONArray deletedList = this.jsDeleteObjectList(dResult.getDeletedObjectResults());
        o.put("deletedObjectList", deletedList);
        o.put("deleteErrorList", errorList);
        return o;
    }

}
