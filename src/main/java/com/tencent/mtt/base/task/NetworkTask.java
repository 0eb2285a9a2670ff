/*
 * Sends a GET to a url on the shared pool and discards the body, so only the request itself
 * matters, as for tracking pings. Headers must be added before start, since the pool thread reads
 * the map without locking.
 */
package com.tencent.mtt.base.task;

import com.tencent.common.threadpool.BrowserExecutorSupplier;
import com.tencent.common.utils.LogUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP GET on the shared executor; the reply is read and dropped.
 */
public class NetworkTask {
    private String url;
    /**
     * LinkedHashMap keeps headers in the order they were added, which is the order they are set on
     * the connection.
     */
    private Map<String, String> headers = new LinkedHashMap<>();

    public NetworkTask(String url) {
        this.url = url;
    }

    public void addHeader(String name, String value) {
        this.headers.put(name, value);
    }

    public void start() {
        BrowserExecutorSupplier.getInstance().getScheduledExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(NetworkTask.this.url).openConnection();
                    for (Map.Entry<String, String> header : NetworkTask.this.headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    // getResponseCode sends the request; a code of 400 or more has its body in the
                    // error stream, which may be null when the server sent none, hence the null
                    // check.
                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    if (in != null) {
                        // Drains the body into a throwaway buffer so the whole response is read
                        // before the stream is closed.
                        while (in.read(new byte[4096]) != -1) {
                        }
                        in.close();
                    }
                    connection.disconnect();
                    LogUtils.d("NetworkTask", NetworkTask.this.url + " answered " + code);
                } catch (Exception e) {
                    LogUtils.d("NetworkTask", NetworkTask.this.url + " failed: " + e);
                }
            }
        });
    }
}
