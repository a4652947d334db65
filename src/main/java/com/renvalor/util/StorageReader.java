package com.renvalor.util;

import com.renvalor.framework.connector.HTTPConnector;

import java.io.InputStream;

/**
 * Reads objects of the remote object store over HTTP, as <storageEndpoint>/<bucket>/<key>.
 */
public class StorageReader {

    public InputStream getStorageInputStream(String bucket, String key) throws Exception {
        // The parts are joined as they are. An endpoint ending in "/" yields "//" before the
        // bucket.
        return HTTPConnector.getRequest(StorageConfigurations.endpoint() + "/" + bucket + "/" + key, null, null);
    }
}
