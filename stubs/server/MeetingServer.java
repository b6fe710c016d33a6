// Stand-in for the meeting web server (a server that cannot be had here): a small HTTP server on
// 127.0.0.1 for the app's web base URL. It keeps each meeting's call status and each
// participant's status from what /api/meeting/status is posted (by the app, or by a test or run
// for the other side), answers its GET from that, keeps the last contact import it was posted,
// and answers /api/version from the version a test or run set.
// Run: mvn -q exec:java -Dexec.mainClass=server.MeetingServer -Dexec.args=8080
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MeetingServer {
    private final HttpServer mServer;
    private final Map<String, Integer> mCallStatus = new HashMap<>();
    private final Map<String, Map<String, Integer>> mParticipantStatus = new HashMap<>();
    private final List<String> mReports = Collections.synchronizedList(new ArrayList<String>());
    private volatile Map<String, String> mImportedContacts = null;
    private volatile int mVersionCode = 0;
    private volatile String mReleaseNote = "";
    private volatile boolean mFailStatusRequests = false;

    public MeetingServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/api/meeting/status", new JsonHandler() {
            @Override
            JSONObject answer(boolean isPost, Map<String, String> params) throws JSONException {
                String referenceId = params.get("referenceId");
                if (isPost) {
                    if (params.containsKey("callStatus")) {
                        setCallStatus(referenceId, Integer.parseInt(params.get("callStatus")));
                    }
                    if (params.containsKey("status")) {
                        setParticipantStatus(referenceId, params.get("userId"), Integer.parseInt(params.get("status")));
                        mReports.add(referenceId + ":" + params.get("userId") + ":" + params.get("status"));
                    }
                    return new JSONObject().put("statusCode", 0);
                }
                if (mFailStatusRequests) return null;
                return new JSONObject().put("statusCode", 0).put("data", meeting(referenceId));
            }
        });
        mServer.createContext("/api/contacts/import", new JsonHandler() {
            @Override
            JSONObject answer(boolean isPost, Map<String, String> params) throws JSONException {
                if (isPost) mImportedContacts = params;
                return new JSONObject().put("statusCode", 0).put("data", mImportedContacts == null ? JSONObject.NULL : new JSONObject(mImportedContacts));
            }
        });
        mServer.createContext("/api/version", new JsonHandler() {
            @Override
            JSONObject answer(boolean isPost, Map<String, String> params) throws JSONException {
                if (isPost) setLatestVersion(Integer.parseInt(params.get("versionCode")), params.get("releaseNote"));
                return new JSONObject().put("statusCode", 0)
                        .put("data", new JSONObject().put("versionCode", mVersionCode).put("releaseNote", mReleaseNote));
            }
        });
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        MeetingServer server = new MeetingServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Meeting server at " + server.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized void setCallStatus(String referenceId, int callStatus) {
        mCallStatus.put(referenceId, callStatus);
    }

    public synchronized void setParticipantStatus(String referenceId, String userId, int status) {
        Map<String, Integer> participants = mParticipantStatus.get(referenceId);
        if (participants == null) {
            participants = new LinkedHashMap<>();
            mParticipantStatus.put(referenceId, participants);
        }
        participants.put(userId, status);
    }

    /** Every status the app posted, in order, as "referenceId:userId:status". */
    public List<String> getReports() {
        synchronized (mReports) {
            return new ArrayList<>(mReports);
        }
    }

    public Map<String, String> getImportedContacts() {
        return mImportedContacts;
    }

    public void setLatestVersion(int versionCode, String releaseNote) {
        mVersionCode = versionCode;
        mReleaseNote = releaseNote;
    }

    /** While set, every status poll gets HTTP 500. */
    public void setFailStatusRequests(boolean fail) {
        mFailStatusRequests = fail;
    }

    /** Answers a request from its parameters; null answers HTTP 500. */
    private abstract static class JsonHandler implements HttpHandler {
        abstract JSONObject answer(boolean isPost, Map<String, String> params) throws JSONException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                JSONObject json = answer("POST".equals(exchange.getRequestMethod()), params(exchange));
                byte[] body = (json == null ? "{\"statusCode\":1}" : json.toString()).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(json == null ? 500 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    private synchronized JSONObject meeting(String referenceId) throws JSONException {
        JSONArray participants = new JSONArray();
        Map<String, Integer> statuses = mParticipantStatus.get(referenceId);
        if (statuses != null) {
            for (Map.Entry<String, Integer> entry : statuses.entrySet()) {
                participants.put(new JSONObject().put("id", entry.getKey()).put("status", entry.getValue()));
            }
        }
        Integer callStatus = mCallStatus.get(referenceId);
        return new JSONObject().put("callStatus", callStatus == null ? 0 : callStatus).put("participantsDetails", participants);
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            query = body.toString("UTF-8");
        }
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return params;
    }
}
