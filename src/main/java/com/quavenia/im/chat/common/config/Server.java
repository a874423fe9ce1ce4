/*
 * Fetches and caches the server-side DMS configuration from a fixed HTTPS address. getDms calls
 * fetchDms, which sends a GET request through JXHttpClient and hands a 200 response body to
 * parseDms. parseDms checks the JSON status code and builds a DmsConfig from the version fields,
 * three host lists, the oss block and the ft block, copying the ft limits into ChatSettings as a
 * side effect. The first successful result stays cached until clearDms, and a failed fetch leaves
 * the cache empty so the next call tries again.
 */
package com.quavenia.im.chat.common.config;

import android.text.TextUtils;

import com.quavenia.im.chat.common.factory.ClientTypeDetector;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.StringUtil;
import com.quavenia.im.util.log.JXLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Server {

    /**
     * Holds the url and secret from the response's oss object. Both stay null when that object is
     * absent.
     */
    public final static class OssConfig {

        public String url;

        public String secret;

        /**
         * Calls equals on this instance's url and secret, so both must be set before comparing.
         */
        @Override
        public final boolean equals(Object o) {
            boolean flag = true;
            if (o != this) {
                if (o == null) {
                    flag = false;
                } else if (o instanceof OssConfig) {
                    Server.OssConfig other = (Server.OssConfig) o;
                    if (url.equals(other.url) && secret.equals(other.secret))
                        flag = true;
                    else
                        flag = false;
                } else
                    flag = false;
            }
            return flag;
        }

        @Override
        public final String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("url:").append(this.url).append("\r\n");
            sb.append("secret:").append(this.secret).append("\r\n");
            return sb.toString();
        }

    }

    /**
     * One endpoint entry. Every field starts as an empty string or 0, so entries parsed without
     * the optional keys still print and compare.
     */
    public static class Host {

        public String domain = "";

        public String ip = "";

        public int port = 0;

        public String protocol = "";

        public String extend = "";

        /**
         * Compares domain, ip and port only, so two hosts that differ only in protocol or extend
         * are equal.
         */
        @Override
        public boolean equals(Object o) {
            boolean flag = true;
            if (o != this) {
                if (o == null) {
                    flag = false;
                } else if (o instanceof Host) {
                    Host other = (Host) o;
                    if (this.domain.equals(other.domain) && ip.equals(other.ip)
                            && this.port == other.port && domain.equals(other.domain))
                        flag = true;
                    else
                        flag = false;
                } else
                    flag = false;
            }
            return flag;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("doamin:").append(this.domain).append("\r\n");
            sb.append("ip:").append(this.ip).append("\r\n");
            sb.append("port:").append(this.port).append("\r\n");
            sb.append("protocol:").append(this.protocol).append("\r\n");
            sb.append("extend:").append(this.extend).append("\r\n");
            return sb.toString();
        }

    }


    /**
     * Filled only from the ft block. When the block is missing, the numbers stay 0 and the strings
     * stay null.
     */
    public final static class FileRestrictions {
        public int imageMaxSize;
        public String imageSuffix;
        public int fileMaxSize;
        public String voiceSuffix;
        public int voiceDuration;
        public String videoSuffix;
        public int videoDuration;

        @Override
        public final String toString() {
            StringBuffer result = new StringBuffer();
            result.append("imageMaxSize:").append(this.imageMaxSize).append("\r\n");
            result.append("imageSuffix:").append(this.imageSuffix).append("\r\n");
            result.append("fileMaxSize:").append(this.fileMaxSize).append("\r\n");
            result.append("voiceSuffix:").append(this.voiceSuffix).append("\r\n");
            result.append("voiceDuration:").append(this.voiceDuration).append("\r\n");
            result.append("videoSuffix:").append(this.videoSuffix).append("\r\n");
            result.append("videoDuration:").append(this.videoDuration).append("\r\n");

            return result.toString();
        }
    }


    /**
     * Parsed result of one DMS response. The im, rest and ice lists are always non-null after
     * parseDms, though they may be empty.
     */
    public final static class DmsConfig {
        public String version;

        public long validity;

        public long timestamp;

        public List<Host> im;

        public OssConfig oss;

        public List<Host> rest;

        public List<Host> ice;

        public FileRestrictions fileRestrictions;

        /**
         * The list and object fields stay null here; only parseDms assigns them.
         */
        public DmsConfig() {
            super();
            this.version = "";
            this.validity = 0;
            this.timestamp = 0;
        }

        /**
         * Equality uses version, validity and the im list, whose elements compare through
         * Host.equals; timestamp, oss, rest, ice and fileRestrictions are ignored.
         */
        @Override
        public final boolean equals(Object o) {
            boolean flag = true;
            if (o != this) {
                if (o == null) {
                    flag = false;
                } else if (o instanceof DmsConfig) {
                    Server.DmsConfig other = (Server.DmsConfig) o;
                    if (version.equals(other.version) && validity == other.validity) {
                        if (this.im == null) {
                            if (other.im != null)
                                flag = false;
                        } else if (other.im == null)
                            flag = false;
                        else
                            flag = this.im.equals(other.im);
                    } else
                        flag = false;
                } else
                    flag = false;
            }
            return flag;
        }

        @Override
        public final String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("version:").append(this.version).append("\r\n");
            sb.append("validity:").append(this.validity).append("\r\n");
            sb.append("timestamp:").append(this.timestamp).append("\r\n");
            if (this.im != null)
                sb.append("im:").append(this.im.toString()).append("\r\n");
            if (this.oss != null)
                sb.append("oss:").append(this.oss.toString()).append("\r\n");
            if (this.rest != null)
                sb.append("rest:").append(this.rest.toString()).append("\r\n");
            if (this.ice != null)
                sb.append("ice:").append(this.ice.toString()).append("\r\n");
            if(this.fileRestrictions != null)
                sb.append("fileRestrictions:").append(this.fileRestrictions.toString()).append("\r\n");
            return sb.toString();
        }

    }

    /**
     * The host and port that fetchDms builds its request URL from.
     */
    public final static class ServerAddress {

        public String ip;

        public int port;

        @Override
        public final String toString() {
            StringBuffer result = new StringBuffer();
            result.append("ip:").append(ip).append(",").append("port:").append(port);
            return result.toString();
        }

    }

    private String moduleTag = "config";
    private static Server instance;
    private final String serverName;
    private ServerAddress address;
    /**
     * Set by the first successful getDms and cleared by clearDms; all access goes through
     * synchronized methods.
     */
    private DmsConfig dmsCache;

    public static synchronized Server getInstance() {
        if (instance == null)
            instance = new Server();

        return instance;
    }

    /**
     * The address is fixed here as api.messaging.example on port 443, and no method in this class
     * changes it.
     */
    private Server() {
        super();
        this.serverName = "server";
        this.dmsCache = null;
        this.address = new ServerAddress();

        // makes sure the settings singleton exists before the address is set
        ChatSettings.getInstance();
        this.address.ip = "api.messaging.example";
        ChatSettings.getInstance();
        this.address.port = 443;
    }


    /**
     * Returns null for empty content or for JSON without a code field. Throws when the code is
     * outside 200 to 299 or when the top-level parse fails. Failures inside the host, oss and ft
     * sections are only logged.
     */
    private static DmsConfig parseDms(String content) throws Exception {
        DmsConfig result = null;

        if (TextUtils.isEmpty(content) == false) {
            try {
                JSONObject json = new JSONObject(content);
                if (json.has("code")) {
                    int code = json.getInt("code");
                    // A response that has a code but no message makes getString throw, and the
                    // whole parse then fails.
                    String message = json.getString("message");
                    // For example, a code of 204 passes, while 404 logs a warning and throws; the
                    // outer catch then throws again.
                    if (code < 200 || code > 299) {
                        JXLog.w(JXLog.Module.config, "server", "parse", "request server info response code=" + code + "," + message);
                        throw new Exception();
                    }

                    result = new DmsConfig();
                    if (json.has("version"))
                        result.version = json.getString("version");

                    if (json.has("validity"))
                        result.validity = json.getLong("validity");

                    if (json.has("timestamp"))
                        result.timestamp = json.getLong("timestamp");

                    // Each list is created before its parser runs. If an entry fails, the list
                    // keeps the entries added before it.
                    result.im = new ArrayList<Server.Host>();
                    Server.parseImHosts(json, result.im);

                    // Missing url or secret is logged; any url already read is kept.
                    result.oss = new OssConfig();
                    OssConfig config = result.oss;
                    try {
                        if (json.has("oss")) {
                            JSONObject oss = json.getJSONObject("oss");
                            config.url = oss.getString("url");
                            config.secret = oss.getString("secret");
                        }
                    } catch (Exception e) {
                        JXLog.e(JXLog.Module.config, "server", "parse", "parse oss json exception");
                        JXLog.e(JXLog.Module.config, "server", "parse", e.getMessage(), e);
                    }

                    result.rest = new ArrayList<Server.Host>();
                    Server.parseRestHosts(json, result.rest);

                    result.ice = new ArrayList<Server.Host>();
                    Server.parseIceHosts(json, result.ice);

                    // All seven ft keys are required. Missing ones raise JSONException, which is
                    // caught here.
                    result.fileRestrictions = new FileRestrictions();
                    FileRestrictions restrictions = result.fileRestrictions;
                    try {
                        JSONObject ft;
                        if (json.has("ft")) {
                            ft = json.getJSONObject("ft");
                            restrictions.imageMaxSize = ft.getInt("ImageMaxSize");
                            restrictions.imageSuffix = ft.getString("ImageSuffix");
                            restrictions.fileMaxSize = ft.getInt("FileMaxSize");
                            restrictions.voiceSuffix = ft.getString("VoiceSuffix");
                            restrictions.voiceDuration = ft.getInt("VoiceDuration");
                            restrictions.videoSuffix = ft.getString("VideoSuffix");
                            restrictions.videoDuration = ft.getInt("VideoDuration");

                            // These writes run only after all seven reads succeed, so a partial ft
                            // block stores nothing in ChatSettings.
                            ChatSettings.getInstance().setImageMaxSize(restrictions.imageMaxSize);
                            ChatSettings.getInstance().setImageSuffix(restrictions.imageSuffix);
                            ChatSettings.getInstance().setFileMaxSize(restrictions.fileMaxSize);
                            ChatSettings.getInstance().setVoiceSuffix(restrictions.voiceSuffix);
                            ChatSettings.getInstance().setVoiceDuration(restrictions.voiceDuration);
                            ChatSettings.getInstance().setVideoSuffix(restrictions.videoSuffix);
                            ChatSettings.getInstance().setVideoDuration(restrictions.videoDuration);
                        }
                    } catch (JSONException e) {
                        JXLog.e(JXLog.Module.config, "server", "parse", "parse ft json exception");
                        JXLog.e(JXLog.Module.config, "server", "parse", e.getMessage(), e);
                    }

                }// code
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, "server", "parse", "parse json exception");
                JXLog.e(JXLog.Module.config, "server", "parse", e.getMessage(), e);
                // A fresh exception with no message is thrown, so callers see only that parsing
                // failed; the cause goes to the log.
                throw new Exception();
            }// try
        }// content

        return result;
    }

    /**
     * Entries need domain, ip and port, and protocol is optional. The first bad entry ends the
     * loop, and the entries before it remain in the list.
     */
    private static void parseImHosts(JSONObject json, List<Host> im) {
        try {
            if (json.has("im")) {
                JSONArray array = json.getJSONArray("im");
                int count = array.length();
                for (int index = 0; index < count; index++) {
                    JSONObject item = array.getJSONObject(index);
                    Host host = new Host();
                    host.domain = item.getString("domain");
                    host.ip = item.getString("ip");
                    host.port = item.getInt("port");
                    if (item.has("protocol"))
                        host.protocol = item.getString("protocol");

                    im.add(host);
                }
            }// im
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "server", "parse", "parse im json exception");
            JXLog.e(JXLog.Module.config, "server", "parse", e.getMessage(), e);
        }
    }


    /**
     * Applies the same rules as the im list, reading the rest array instead.
     */
    private static void parseRestHosts(JSONObject json, List<Host> rest) {
        try {
            JSONArray array;
            int count, index;
            if (json.has("rest")) {
                array = json.getJSONArray("rest");
                count = array.length();
                for (index = 0; index < count; index++) {
                    JSONObject item = array.getJSONObject(index);
                    Host host = new Host();
                    host.domain = item.getString("domain");
                    host.ip = item.getString("ip");
                    host.port = item.getInt("port");
                    if (item.has("protocol"))
                        host.protocol = item.getString("protocol");

                    rest.add(host);
                }
            }// rest
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "server", "parse", "parse rest json exception");
            JXLog.e(JXLog.Module.config, "server", "parse", e.getMessage(), e);
        }
    }

    /**
     * Here domain is optional and extend is also read. Only JSONException is caught, so any other
     * exception reaches parseDms's outer handler and fails the whole parse.
     */
    private static void parseIceHosts(JSONObject json, List<Host> ice) {
        try {
            JSONArray array;
            JSONObject item;
            Host host;
            int count, index;
            if (json.has("ice")) {
                array = json.getJSONArray("ice");
                count = array.length();
                for (index = 0; index < count; index++) {
                    item = array.getJSONObject(index);
                    host = new Host();
                    if (item.has("domain"))
                        host.domain = item.getString("domain");

                    host.ip = item.getString("ip");
                    host.port = item.getInt("port");
                    if (item.has("protocol"))
                        host.protocol = item.getString("protocol");

                    if (item.has("extend"))
                        host.extend = item.getString("extend");

                    ice.add(host);
                }
            }// ice
        } catch (JSONException e) {
            JXLog.e(JXLog.Module.config, "server", "parse", "parse ice json exception");
            JXLog.e(JXLog.Module.config, "server", "parse", e.getMessage(), e);
        }
    }


    /**
     * Returns null on a non-200 status, an HTTP or encoding exception, or a failed parse; every
     * exception is caught and logged.
     */
    private DmsConfig fetchDms() {
        DmsConfig result = null;

        try {
            Map<String, String> headers = new HashMap<String, String>();
            // This value is passed to the HTTP client as a request header named jxtimeout.
            headers.put("jxtimeout", String.valueOf(30000));

            StringBuilder requestUrl = new StringBuilder();
            requestUrl.append("https://").append(this.address.ip).append(":").append(this.address.port);
            JXLog.d("fetch dms requestUrl=" + requestUrl.toString() + ", appkey =" + JXConfigManager.getInstance().getUrlOfAppKey());
            String url = JXEntityFactory.getInstance().getUri().getUserConfigUri();
            requestUrl.append(url);

            if (ClientTypeDetector.isAgent()) {
                String email = JXEntityFactory.getInstance().getSession().getCurrentUsername();
                if (!StringUtil.isNullOrEmpty(email)) {
                    requestUrl.append("?email=").append(URLEncoder.encode(email, "UTF-8"));
                }
            }

            JXResponseEntity entity = JXHttpClient.getInstance().execute(requestUrl.toString(), headers, null, "GET");
            int code = entity.getCode();
            String content = null;
            // Only an exact 200 is parsed; any other status, including another 2xx, is logged and
            // gives null.
            if (code == 200) {
                content = entity.getContent();
                JXLog.d("response of fetch dms received");
                result = Server.parseDms(content);
            } else
                JXLog.e(JXLog.Module.config, "server", "fetch", "fetch dms http response code=" + code + " error");
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "server", "fetch", "fetch dms exception");
            JXLog.e(JXLog.Module.config, "server", "fetch", e.getMessage(), e);
        }// try

        return result;
    }

    /**
     * Synchronized, so concurrent callers wait and then share one cached result. A null return
     * means the fetch failed, and the next call fetches again.
     */
    public final synchronized DmsConfig getDms() {
        if (this.dmsCache != null)
            JXLog.w(JXLog.Module.config, "server", "getdms", "dms has already got");
        else {

            DmsConfig dms = fetchDms();
            if (dms != null) {
                this.dmsCache = dms;
                // A missing or zero server timestamp is replaced with the local time in
                // milliseconds when the config is cached.
                if (this.dmsCache.timestamp == 0)
                    this.dmsCache.timestamp = System.currentTimeMillis();
            } else
                JXLog.e(JXLog.Module.config, "server", "getdms", "dms get failed");
        }// else

        return this.dmsCache;
    }

    /**
     * Drops the cached config, so the next getDms fetches again.
     */
    public final synchronized void clearDms() {
        this.dmsCache = null;
    }


}
