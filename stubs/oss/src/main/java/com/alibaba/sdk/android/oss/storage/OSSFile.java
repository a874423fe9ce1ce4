// Stands in for the storage vendor's v1 Android client: one object of a bucket, uploaded or downloaded in the
// background with retries (see OSSService for the wire form).
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.model.ResumableTaskOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class OSSFile {
    private final OSSService service;
    private final OSSBucket bucket;
    private final String objectKey;
    private String uploadFilePath;
    private String uploadContentType;

    public OSSFile(OSSService service, OSSBucket bucket, String objectKey) {
        this.service = service;
        this.bucket = bucket;
        this.objectKey = objectKey;
    }

    public void setUploadFilePath(String localPath, String contentType) throws FileNotFoundException {
        if (localPath == null || !new File(localPath).isFile()) {
            throw new FileNotFoundException("upload file not found: " + localPath);
        }
        this.uploadFilePath = localPath;
        this.uploadContentType = contentType;
    }

    /**
     * Unlike the vendor client's resumable upload, which sends a file in parts and can continue
     * where it stopped, this stub sends the whole file in one PUT. Each retry starts again from
     * the first byte.
     */
    public TaskHandler ResumableUploadInBackground(ResumableTaskOption option, final SaveCallback callback) {
        return start(option, new Transfer() {
            @Override
            public void attempt(TaskHandler handler) throws IOException, OSSException {
                File file = new File(uploadFilePath);
                HttpURLConnection connection = service.openConnection("PUT", bucket.getName(), objectKey, uploadContentType);
                try {
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(file.length());
                    InputStream in = new FileInputStream(file);
                    try {
                        OutputStream out = connection.getOutputStream();
                        copy(in, out, (int) file.length(), handler, this);
                        out.close();
                    } finally {
                        in.close();
                    }
                    checkStatus(connection);
                } finally {
                    connection.disconnect();
                }
            }

            @Override
            public void progress(int current, int total) {
                callback.onProgress(objectKey, current, total);
            }

            @Override
            public void succeeded() {
                callback.onSuccess(objectKey);
            }

            @Override
            public void failed(OSSException exception) {
                callback.onFailure(objectKey, exception);
            }
        });
    }

    /** Writes to "<localPath>.tmp" and renames it when complete, so no partial file stands at localPath. */
    public TaskHandler ResumableDownloadToInBackground(final String localPath, ResumableTaskOption option, final GetFileCallback callback) {
        return start(option, new Transfer() {
            @Override
            public void attempt(TaskHandler handler) throws IOException, OSSException {
                HttpURLConnection connection = service.openConnection("GET", bucket.getName(), objectKey, null);
                try {
                    checkStatus(connection);
                    File part = new File(localPath + ".tmp");
                    InputStream in = connection.getInputStream();
                    try {
                        OutputStream out = new FileOutputStream(part);
                        try {
                            copy(in, out, connection.getContentLength(), handler, this);
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                    if (!part.renameTo(new File(localPath))) {
                        throw new IOException("cannot move download to " + localPath);
                    }
                } finally {
                    connection.disconnect();
                }
            }

            @Override
            public void progress(int current, int total) {
                callback.onProgress(objectKey, current, total);
            }

            @Override
            public void succeeded() {
                callback.onSuccess(objectKey, localPath);
            }

            @Override
            public void failed(OSSException exception) {
                callback.onFailure(objectKey, exception);
            }
        });
    }

    private interface Transfer {
        void attempt(TaskHandler handler) throws IOException, OSSException;

        void progress(int current, int total);

        void succeeded();

        void failed(OSSException exception);
    }

    /** One first attempt plus autoRetryTime more; a cancelled task ends with a local failure. */
    private TaskHandler start(final ResumableTaskOption option, final Transfer transfer) {
        final TaskHandler handler = new TaskHandler();
        service.execute(new Runnable() {
            @Override
            public void run() {
                OSSException failure = null;
                for (int attempt = 0; attempt <= option.getAutoRetryTime() && !handler.isCancelled(); attempt++) {
                    try {
                        transfer.attempt(handler);
                        transfer.succeeded();
                        return;
                    } catch (OSSException e) {
                        failure = e;
                    } catch (IOException e) {
                        failure = new OSSException(OSSException.ExceptionType.LOCAL_EXCEPTION, e.getMessage(), e);
                    }
                }
                if (handler.isCancelled()) {
                    failure = new OSSException(OSSException.ExceptionType.LOCAL_EXCEPTION, "task cancelled", null);
                }
                transfer.failed(failure);
            }
        });
        return handler;
    }

    private static void checkStatus(HttpURLConnection connection) throws IOException, OSSException {
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            throw new OSSException(OSSException.ExceptionType.OSS_EXCEPTION, "storage host answered " + code, null);
        }
    }

    /** Progress goes out per 64 KB chunk and only when the total is known. */
    private static void copy(InputStream in, OutputStream out, int total, TaskHandler handler, Transfer transfer) throws IOException {
        byte[] buffer = new byte[65536];
        int done = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (handler.isCancelled()) {
                throw new IOException("task cancelled");
            }
            out.write(buffer, 0, read);
            done += read;
            if (total > 0) {
                transfer.progress(done, total);
            }
        }
    }
}
