// Stands in for the storage vendor's v1 Android client: the storage service. Objects travel over plain HTTP
// as PUT/GET http://<host id>/<bucket>/<key> (key segments URL-encoded), with the headers Date (RFC 1123, GMT,
// on the clock given by setCustomStandardTimeWithEpochSec), Content-Type (uploads), x-oss-security-token and
// Authorization "OSS <accessKeyId>:<signature>", where signature = Base64(HMAC-SHA1(accessKeySecret,
// VERB + "\n" + "\n" + Content-Type + "\n" + Date + "\n" + "x-oss-security-token:" + securityToken + "\n"
// + "/" + bucket + "/" + key)), Content-Type empty for GET and the key not encoded.
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.model.AuthenticationType;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.StsTokenGetter;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OSSService {
    private String hostId;
    private long clockOffset;
    private ClientConfiguration configuration = new ClientConfiguration();
    private AuthenticationType authenticationType;
    private StsTokenGetter tokenGetter;
    private OSSFederationToken token;
    private ExecutorService executor;

    /** Plain HTTP needs nothing from the application context. */
    public void setApplicationContext(Context context) {
    }

    public void setGlobalDefaultHostId(String hostId) {
        this.hostId = hostId;
    }

    /** Request dates and token expiry are judged on this clock instead of the device's. */
    public void setCustomStandardTimeWithEpochSec(long epochSec) {
        this.clockOffset = epochSec * 1000L - System.currentTimeMillis();
    }

    public void setClientConfiguration(ClientConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setAuthenticationType(AuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    public void setGlobalDefaultStsTokenGetter(StsTokenGetter tokenGetter) {
        this.tokenGetter = tokenGetter;
    }

    public OSSBucket getOssBucket(String bucketName) {
        return new OSSBucket(bucketName);
    }

    public OSSFile getOssFile(OSSBucket bucket, String objectKey) {
        return new OSSFile(this, bucket, objectKey);
    }

    /** Runs transfers on daemon threads, at most maxConcurrentTaskNum (and maxConnections) at once. */
    public synchronized void execute(Runnable transfer) {
        if (executor == null) {
            int threads = Math.max(1, Math.min(configuration.getMaxConcurrentTaskNum(), configuration.getMaxConnections()));
            executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "oss-transfer");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        executor.execute(transfer);
    }

    /** An unconnected, signed request for one object; contentType is null for downloads. */
    public HttpURLConnection openConnection(String method, String bucket, String objectKey, String contentType) throws IOException {
        StringBuilder path = new StringBuilder();
        for (String segment : objectKey.split("/", -1)) {
            path.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + hostId + "/" + bucket + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(configuration.getConnectTimeout());
        connection.setReadTimeout(configuration.getSocketTimeout());
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date(System.currentTimeMillis() + clockOffset));
        connection.setRequestProperty("Date", date);
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        OSSFederationToken credentials = currentToken();
        if (credentials != null) {
            String stringToSign = method + "\n\n" + (contentType == null ? "" : contentType) + "\n" + date + "\n"
                    + "x-oss-security-token:" + credentials.getSecurityToken() + "\n/" + bucket + "/" + objectKey;
            connection.setRequestProperty("x-oss-security-token", credentials.getSecurityToken());
            connection.setRequestProperty("Authorization", "OSS " + credentials.getAccessKeyId() + ":"
                    + sign(credentials.getAccessKeySecret(), stringToSign));
        }
        return connection;
    }

    /** Keeps the credentials until a minute before they expire. */
    private synchronized OSSFederationToken currentToken() {
        if (authenticationType != AuthenticationType.FEDERATION_TOKEN || tokenGetter == null) {
            return null;
        }
        long now = (System.currentTimeMillis() + clockOffset) / 1000L;
        if (token == null || token.getExpiration() - 60 <= now) {
            token = tokenGetter.getFederationToken();
        }
        return token;
    }

    private static String sign(String secret, String stringToSign) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes("UTF-8")));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
