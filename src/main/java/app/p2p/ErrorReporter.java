/*
 * Sends the given map to the AP as the content field of a JSON message with code 502, via
 * sendJson.
 */
package app.p2p;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class ErrorReporter {

    public static void send(HashMap content, ApClient apClient) {
        JSONObject jsonContent = new JSONObject(content);
        HashMap map = new HashMap();
        map.put("code", 502);
        map.put("content", jsonContent);
        JSONObject jsonObject = new JSONObject(map);
        apClient.sendJson(jsonObject);
    }
}
