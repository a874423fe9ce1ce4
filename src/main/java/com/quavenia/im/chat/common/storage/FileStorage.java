/*
 * Configures the storage SDK once and runs resumable background downloads and uploads against it.
 * Construction sets the SDK clock from a web timestamp, the timeouts and concurrency, and a token
 * getter that asks FederationTokenProvider for credentials on demand. Each transfer re-syncs that
 * clock, derives the object key from a file url (or builds one for logs) and hands progress to a
 * Download or UploadCallback. The returned TransferTask allows cancellation. The static helpers
 * convert between full urls, relative paths, object keys and display names.
 */
package com.quavenia.im.chat.common.storage;

import android.content.Context;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.OSSServiceProvider;
import com.alibaba.sdk.android.oss.model.AuthenticationType;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.ResumableTaskOption;
import com.alibaba.sdk.android.oss.model.StsTokenGetter;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.DateUtil;
import com.quavenia.im.util.log.JXLog;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Singleton around the OSS service. init runs in the background at startup; a getInstance call
 * before it ends waits for it, and one without any init builds the instance itself.
 */
public final class FileStorage {
    private static FileStorage instance = null;
    private final String logTag = "fsmng";
    /**
     * Initialized by a field initializer, which runs before the constructor body, so
     * fetchServerTime can already submit work when the constructor calls it.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private OSSService ossService = null;

    public static synchronized FileStorage getInstance() {
        if (instance == null) {
            instance = new FileStorage(JXApplication.getInstance().getContext());
        }
        return instance;
    }

    private FileStorage(Context context) {
        // Blocks the constructor for up to 10 seconds while the web time is fetched.
        long serverTime = fetchServerTime();
        OSSService service = OSSServiceProvider.getService();
        this.ossService = service;
        service.setApplicationContext(context);
        this.ossService.setGlobalDefaultHostId("oss-cn-shenzhen.aliyuncs.com");
        // The SDK takes epoch seconds, so the millisecond time is divided by 1000.
        this.ossService.setCustomStandardTimeWithEpochSec(serverTime / 1000);
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setConnectTimeout(15000);
        clientConfiguration.setSocketTimeout(15000);
        clientConfiguration.setMaxConnections(50);
        clientConfiguration.setMaxConcurrentTaskNum(10);
        this.ossService.setClientConfiguration(clientConfiguration);
        this.ossService.setAuthenticationType(AuthenticationType.FEDERATION_TOKEN);
        try {
            // The getter is invoked by the SDK whenever it needs credentials. A null from the
            // provider is logged and returned to the SDK as null.
            this.ossService.setGlobalDefaultStsTokenGetter(new StsTokenGetter() {
                @Override // com.alibaba.sdk.android.oss.model.StsTokenGetter
                public final OSSFederationToken getFederationToken() {
                    FederationToken federationToken = FederationTokenProvider.getFederationToken();
                    if (federationToken == null) {
                        JXLog.e(JXLog.Module.file, "fsmng", "gettoken", "get federation token failed token=" + federationToken);
                        return null;
                    }
                    return new OSSFederationToken(federationToken.getAccessKeyId(), federationToken.getAccessKeySecret(), federationToken.getSecurityToken(), federationToken.getExpiration());
                }
            });
        } catch (Exception e) {
            JXLog.e(JXLog.Module.file, "fsmng", "setgetter", e.getMessage(), e);
        }
    }

    public static String getFileName(String key) {
        int lastIndexOf;
        // Log keys are returned whole; other keys keep only the part after the last slash. For
        // example, k/img/a.jpg becomes a.jpg, while log/android/t/app/x.log is unchanged. Null, or
        // a key without a slash, is returned as given.
        if (key != null && !key.startsWith("log/android/") && (lastIndexOf = key.lastIndexOf("/")) >= 0) {
            return key.substring(lastIndexOf + 1);
        }
        return key;
    }

    /**
     * Replaces any existing instance unconditionally, so calling it twice builds the SDK setup
     * twice.
     */
    public static synchronized void init(Context context) {
        instance = new FileStorage(context);
    }

    // Fetches the current time from the web, falling back to the local clock after 10 seconds
    private long fetchServerTime() {
        Future serverTimeTask = this.executor.submit(new Callable() {
            @Override // java.util.concurrent.Callable
            public final Object call() throws Exception {
                return Long.valueOf(DateUtil.getTimestampOfWebsite());
            }
        });
        // The local time is captured right after submitting, so the fallback reflects roughly when
        // the request started.
        long currentTimeMillis = System.currentTimeMillis();
        try {
            // A timeout, interruption or failure of the web lookup lands in the catch below.
            return ((Long) serverTimeTask.get(10L, TimeUnit.SECONDS)).longValue();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.file, "fsmng", "realtime", e.getMessage(), e);
            return currentTimeMillis;
        }
    }

    /**
     * For app key path k and path a.jpg, the result is the file host prefix followed by k/a.jpg,
     * which is the form toObjectKey later strips back to k/a.jpg.
     */
    public static String getFileUrl(String path) {
        String urlOfAppKey = JXConfigManager.getInstance().getUrlOfAppKey();
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("http://files.storage.example/").append(urlOfAppKey).append("/").append(path);
        return stringBuffer.toString();
    }

    public static String toRelativePath(String url) {
        if (url != null) {
            String appKeyPath = null;
            if (url != null) {
                String[] split = url.split("/");
                if (split != null && split.length > 4) {
                    appKeyPath = split[3] + "/" + split[4];
                }
            }
            // Urls with five or fewer segments fall back to the configured app key path. If
            // neither is found, the url is returned unchanged.
            if (appKeyPath == null) {
                appKeyPath = JXConfigManager.getInstance().getUrlOfAppKey();
            }
            int indexOf = url.indexOf(appKeyPath);
            if (indexOf >= 0) {
                url = url.substring(indexOf + appKeyPath.length() + 1);
            }
        }
        return url;
    }

    // Strips the 29-character file host prefix from a full file url
    private static String toObjectKey(String url) {
        // Applied to a url from getFileUrl, this leaves appKeyPath/path as the object key. Shorter
        // strings throw StringIndexOutOfBoundsException.
        if (url != null) {
            return url.substring(29);
        }
        return null;
    }

    public final TransferTask download(String url, String localPath, TransferListener transferListener) {
        // The SDK clock is re-synced before every transfer, which adds up to 10 seconds of
        // blocking per call.
        long serverTime = fetchServerTime();
        this.ossService.setCustomStandardTimeWithEpochSec(serverTime / 1000);
        OSSBucket ossBucket = this.ossService.getOssBucket("jxfiles");
        String objectKey = toObjectKey(url);
        if (objectKey == null) {
            JXLog.e(JXLog.Module.file, "JXFileStorage", "download", "oss path is null fullUrl=" + url);
            return null;
        }
        OSSFile ossFile = this.ossService.getOssFile(ossBucket, objectKey);
        ResumableTaskOption resumableTaskOption = new ResumableTaskOption();
        resumableTaskOption.setThreadNum(2);
        resumableTaskOption.setAutoRetryTime(3);
        File parentFile = new File(localPath).getParentFile();
        // Missing parent directories are created before the SDK writes to localPath.
        if (!parentFile.exists() || !parentFile.isDirectory()) {
            parentFile.mkdirs();
        }
        // Runs as a resumable download on 2 threads with up to 3 automatic retries. The returned
        // TransferTask lets the caller cancel it.
        return new TransferTask(ossFile.ResumableDownloadToInBackground(localPath, resumableTaskOption, new DownloadCallback(transferListener)));
    }

    public final TransferTask upload(String localPath, String remoteUrl, String contentType, TransferListener transferListener) throws Exception {
        long serverTime = fetchServerTime();
        this.ossService.setCustomStandardTimeWithEpochSec(serverTime / 1000);
        OSSBucket ossBucket = this.ossService.getOssBucket("jxfiles");
        String objectKey = toObjectKey(remoteUrl);
        if (objectKey == null) {
            JXLog.e(JXLog.Module.file, "JXFileStorage", "upload", "oss path is null remoteUrl=" + remoteUrl);
            return null;
        }
        OSSFile ossFile = this.ossService.getOssFile(ossBucket, objectKey);
        ResumableTaskOption resumableTaskOption = new ResumableTaskOption();
        resumableTaskOption.setThreadNum(2);
        resumableTaskOption.setAutoRetryTime(3);
        // The content type passed by the caller is attached to the uploaded object.
        ossFile.setUploadFilePath(localPath, contentType);
        return new TransferTask(ossFile.ResumableUploadInBackground(resumableTaskOption, new UploadCallback(transferListener)));
    }

    public final TransferTask uploadLog(String localPath, String fileName, TransferListener transferListener) throws Exception {
        String tenant = JXConfigManager.getInstance().getTenant();
        String appName = JXConfigManager.getInstance().getAppName();
        long serverTime = fetchServerTime();
        this.ossService.setCustomStandardTimeWithEpochSec(serverTime / 1000);
        // Logs go to a separate bucket under log/android/tenant/appName/fileName. Because
        // getFileName keeps keys with this prefix whole, the listener receives that full path.
        OSSBucket ossBucket = this.ossService.getOssBucket("jxdevs");
        StringBuilder sb = new StringBuilder();
        sb.append("log/android/");
        sb.append(tenant);
        sb.append("/");
        sb.append(appName);
        sb.append("/");
        sb.append(fileName);
        OSSFile ossFile = this.ossService.getOssFile(ossBucket, sb.toString());
        ResumableTaskOption resumableTaskOption = new ResumableTaskOption();
        resumableTaskOption.setThreadNum(2);
        resumableTaskOption.setAutoRetryTime(3);
        ossFile.setUploadFilePath(localPath, "raw/binary");
        return new TransferTask(ossFile.ResumableUploadInBackground(resumableTaskOption, new UploadCallback(transferListener)));
    }
}
