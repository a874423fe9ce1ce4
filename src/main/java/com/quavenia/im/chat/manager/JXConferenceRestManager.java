/*
 * Wraps the conference REST endpoints: it creates a conference, mutes or unmutes a participant's
 * audio or video, lists participants, checks whether a conference has ended, and removes a
 * participant. Each operation builds a path under "/rest/<app key with # replaced by
 * />/conferences" and turns it into a full URL through JXConfigManager.getRequestUrl. It then
 * sends the request through requestRest, which adds JSON and token headers and retries once after
 * a 401. The response body is parsed as JSON whose "code" must be 200. Any failure, including a
 * JSON parse error, is rethrown as a JXException that carries only the original message. The class
 * is a lazily created singleton with no mutable state apart from that instance.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.av.JXParticipant;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXHttpConfig;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class JXConferenceRestManager {

    /**
     * Stays null until the first getInstance call creates the shared instance.
     */
    private static JXConferenceRestManager instance;

    private JXConferenceRestManager() {
    }

    /**
     * The target comes only from uri. conferenceID, username and isEnableVideo are not read here.
     * The body is {"muted": !enable}. The call succeeds only when both the HTTP status and the JSON
     * "code" in the body are 200.
     */
    private void enable(String uri, boolean enable, String conferenceID, String username, boolean isEnableVideo) throws JXException {

        // getRequestUrl returns null when no REST host has been set or when building the URL
        // fails, so this check stops the call before any network work.
        String url = JXConfigManager.getInstance().getRequestUrl(uri);
        if (url == null) {
            throw new JXException("url is null");
        }

        try {
            JSONObject requestObject = new JSONObject();
            // The server field describes mute state, so enable=true sends {"muted":false} and
            // enable=false sends {"muted":true}.
            requestObject.put("muted", !enable);
            // requestRest already throws for any HTTP status other than 200, so only a 200 body
            // reaches the JSON parse.
            String content = requestRest(url, requestObject.toString(), "PUT").getContent();
            JSONObject responseObject = new JSONObject(content);

            int code = responseObject.getInt("code");
            String message = responseObject.getString("message");
            if (HttpURLConnection.HTTP_OK != code) {
                throw new JXException(code + ":" + message);
            }
        } catch (Exception e) {
            throw new JXException(e.getMessage());
        }
    }

    private String getApplyUri() {

        // For an app key "acme#support" this gives "acme/support", so the path is
        // "/rest/acme/support/conferences". With no parsed key it falls back to "sample/mcs".
        String safeUrl = JXConfigManager.getInstance().getUrlOfAppKey();

        StringBuilder sb = new StringBuilder();
        sb.append("/rest/").append(safeUrl).append("/conferences");
        return sb.toString();
    }

    private String getConferenceStatusUri(String conferenceID) {

        String safeUrl = JXConfigManager.getInstance().getUrlOfAppKey();

        StringBuilder sb = new StringBuilder();
        // conferenceID is appended as is, without URL encoding, so it must not contain '/', '?' or
        // other reserved characters.
        sb.append("/rest/").append(safeUrl).append("/conferences/").append(conferenceID);
        return sb.toString();
    }

    private String getEnableAudioUri(String conferenceID, String username) {

        String safeUrl = JXConfigManager.getInstance().getUrlOfAppKey();

        StringBuilder sb = new StringBuilder();
        // Builds .../conferences/<id>/participants/<username>/audio, the target that enableVoice
        // passes to enable.
        return sb.append("/rest/")
                .append(safeUrl)
                .append("/conferences/")
                .append(conferenceID)
                .append("/participants/")
                .append(username)
                .append("/audio")
                .toString();
    }

    private String getEnableVideoUri(String conferenceID, String username) {

        String safeUrl = JXConfigManager.getInstance().getUrlOfAppKey();

        StringBuilder sb = new StringBuilder();
        // Same shape as the audio path but ends in /video, which routes the mute flag to the
        // camera stream.
        return sb.append("/rest/")
                .append(safeUrl)
                .append("/conferences/")
                .append(conferenceID)
                .append("/participants/")
                .append(username)
                .append("/video")
                .toString();
    }

    /**
     * synchronized so that two threads making the first call at the same time still share one
     * instance.
     */
    public static synchronized JXConferenceRestManager getInstance(){
        if (instance == null) {
            instance = new JXConferenceRestManager();
        }
        return instance;
    }

    private String getKickOutUri(String conferenceID, String username) {

        String safeUrl = JXConfigManager.getInstance().getUrlOfAppKey();

        StringBuilder sb = new StringBuilder();
        // This is the participant resource itself, with no sub-path; kickOut sends a DELETE to it.
        return sb.append("/rest/")
                .append(safeUrl)
                .append("/conferences/")
                .append(conferenceID)
                .append("/participants/")
                .append(username)
                .toString();
    }

    private String getParticipantsUri(String conferenceID) {

        String safeUrl = JXConfigManager.getInstance().getUrlOfAppKey();

        StringBuilder sb = new StringBuilder();
        // The collection path that getParticipants reads with a GET.
        return sb.append("/rest/")
                .append(safeUrl)
                .append("/conferences/")
                .append(conferenceID)
                .append("/participants")
                .toString();
    }

    private JXResponseEntity request(String url, String content, String requestMethod) throws Exception {

        // The token is read from the shared session at send time, so the retry after refreshToken
        // picks up the new value. When it is null the X-Token header is left out.
        String token = JXEntityFactory.getInstance().getSession().getToken();

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        // The default timeout is sent as a header string, not set on a connection here.
        headers.put("jxtimeout", String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
        if (token != null) {
            headers.put("X-Token", JXEntityFactory.getInstance().getSession().getToken());
        }

        // content may be "" (apply) or null (GET and DELETE calls) and is passed through
        // unchanged.
        return JXHttpClient.getInstance().execute(url, headers, content, requestMethod);
    }

    private JXResponseEntity requestRest(String url, String content, String requestMethod) throws Exception {
        try {
            JXResponseEntity responseEntity = request(url, content, requestMethod);
            // This is the HTTP status of the response, which is separate from the JSON "code" that
            // the callers check afterwards.
            int statusCode = responseEntity.getCode();
            if (HttpURLConnection.HTTP_OK != statusCode) {
                // expired token: refresh once and retry the request
                if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
                    // There is exactly one refresh and one retry. If the second response is still
                    // not 200, including a second 401, the call fails with "request rest failed".
                    JXEntityFactory.getInstance().getSession().refreshToken();
                    responseEntity = request(url, content, requestMethod);
                    if (HttpURLConnection.HTTP_OK != responseEntity.getCode()) {
                        throw new JXException("request rest failed");
                    }
                } else {
                    throw new JXException("request rest failed");
                }
            }
            return responseEntity;
        } catch (Exception e) {
            // Rethrows unchanged; every caller wraps it into a JXException that keeps only the
            // message.
            throw e;
        }
    }

    /**
     * POST with an empty body. Returns receipt.confId; a response without it fails.
     */
    String apply() throws JXException {

        String confID;

        String uri = getApplyUri();
        String url = JXConfigManager.getInstance().getRequestUrl(uri);

        if (url == null) {
            throw new JXException("url is null");
        }

        try {
            // POST is sent with an empty-string body, while the GET and DELETE calls pass null.
            String content = requestRest(url, "", "POST").getContent();
            JSONObject responseObject = new JSONObject(content);

            int code = responseObject.getInt("code");
            String message = responseObject.getString("message");

            if (HttpURLConnection.HTTP_OK == code) {
                JSONObject modelObject = responseObject.getJSONObject("receipt");
                confID = modelObject.getString("confId");
            } else {
                throw new JXException(code + ":" + message);
            }
        } catch (Exception e) {
            throw new JXException(e.getMessage());
        }

        return confID;
    }

    /**
     * Turns a participant's camera stream on or off on the server; enable=false mutes it.
     */
    void enableVideo(boolean enable, String conferenceID, String username) throws JXException {

        String uri = getEnableVideoUri(conferenceID, username);

        enable(uri, enable, conferenceID, username, true);
    }

    /**
     * Audio counterpart of enableVideo, addressed through the /audio sub-path.
     */
    void enableVoice(boolean enable, String conferenceID, String username) throws JXException {

        String uri = getEnableAudioUri(conferenceID, username);

        enable(uri, enable, conferenceID, username, false);
    }

    List<JXParticipant> getParticipants(String conferenceID) throws JXException {

        // Created before the request, so a 200 response with an empty "participants" array returns
        // an empty list rather than null.
        List<JXParticipant> participants = new ArrayList<JXParticipant>();

        String uri = getParticipantsUri(conferenceID);
        String url = JXConfigManager.getInstance().getRequestUrl(uri);

        if (url == null) {
            throw new JXException("url is null");
        }

        try {
            String content = requestRest(url, null, "GET").getContent();
            JSONObject responseObject = new JSONObject(content);
            int code = responseObject.getInt("code");
            String message = responseObject.getString("message");
            if (HttpURLConnection.HTTP_OK == code) {
                // If the "participants" key is missing, getJSONArray throws a JSONException, which
                // surfaces to the caller as a JXException.
                JSONArray array = responseObject.getJSONArray("participants");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject mcsParticipant = array.getJSONObject(i);
                        String username = mcsParticipant.getString("username");
                        boolean disableVideo = mcsParticipant.getBoolean("videoMuted");
                        boolean disableVoice = mcsParticipant.getBoolean("audioMuted");
                        // The constructor takes the voice flag before the video flag, the reverse
                        // of the read order; each flag is true when that stream is muted. For
                        // example, {"username":"bob","videoMuted":true,"audioMuted":false} gives
                        // JXParticipant("bob", false, true).
                        participants.add(new JXParticipant(username, disableVoice, disableVideo));
                    }
                }
            } else {
                throw new JXException(code + ":" + message);
            }
        } catch (Exception e) {
            throw new JXException(e.getMessage());
        }

        return participants;
    }

    boolean isEnded(String conferenceID) throws JXException {

        boolean ended = false;

        String uri = getConferenceStatusUri(conferenceID);
        String url = JXConfigManager.getInstance().getRequestUrl(uri);
        JXLog.d("query conference status url\r\n" + url);

        if (url == null) {
            throw new JXException("url is null");
        }

        try {
            String content = requestRest(url, null, "GET").getContent();
            JXLog.d("query conference status response\r\n" + content);

            JSONObject responseObject = new JSONObject(content);
            int code = responseObject.getInt("code");
            if (HttpURLConnection.HTTP_OK == code) {
                JSONObject receiptObject = responseObject.getJSONObject("receipt");
                // ended is the inverse of receipt.available, so {"available":false} returns true.
                ended = !receiptObject.getBoolean("available");
            } else {
                // "message" is read only on the error path here, so a 200 response without a
                // "message" key still succeeds. The other methods read it before checking the
                // code.
                String message = responseObject.getString("message");
                throw new JXException(code + ":" + message);
            }
        } catch (Exception e) {
            throw new JXException(e.getMessage());
        }

        return ended;
    }

    void kickOut(String conferenceID, String username) throws JXException {

        String uri = getKickOutUri(conferenceID, username);
        String url = JXConfigManager.getInstance().getRequestUrl(uri);

        if (url == null) {
            throw new JXException("url is null");
        }

        try {
            // The DELETE carries no body, but the response must still be JSON with both "code" and
            // "message", or the parse throws.
            String content = requestRest(url, null, "DELETE").getContent();

            JSONObject responseObject = new JSONObject(content);
            int code = responseObject.getInt("code");
            String message = responseObject.getString("message");

            if (HttpURLConnection.HTTP_OK != code) {
                throw new JXException(code + ":" + message);
            }
        } catch (Exception e) {
            throw new JXException(e.getMessage());
        }
    }
}
