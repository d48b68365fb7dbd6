/*
 * Starts a local JSON-RPC service on a port chosen by the OS and sets the URL, CIK and NTP server
 * properties to point at it, so the app's own code talks to it. connect builds an ExositeService
 * set up as the app sets it, and write and read send hand-made requests to check what the service
 * holds.
 */
package com.codeminders.hidapi;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import onep.OneServiceStandIn;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Test helper: a cloud service stand-in on a free port, the settings that point at it, and plain
 * JSON-RPC calls to it as a user would make them with curl.
 */
class Cloud {
    static final String CIK = "0123456789abcdef0123456789abcdef01234567";
    final OneServiceStandIn service;
    final String url;

    Cloud() throws IOException {
        // Port 0 lets the OS choose a free port, read back through getPort.
        service = new OneServiceStandIn(0);
        url = "http://127.0.0.1:" + service.getPort() + "/onep:v1/rpc/process";
        System.setProperty("mmp.cloud.url", url);
        System.setProperty("mmp.cloud.cik", CIK);
        System.setProperty("mmp.ntp.server", "127.0.0.1");
    }

    ExositeService connect() {
        ExositeService cloud = new ExositeService();
        cloud.preloadCredentials(new String[] {CIK});
        cloud.preloadConnectionURL(new String[] {url});
        return cloud;
    }

    void write(String alias, String value) throws Exception {
        call("write", alias, JSONValue.toJSONString(value));
    }

    /** The points stored under alias, newest first. */
    JSONArray read(String alias) throws Exception {
        // Up to 100 points, enough to see every value a test writes.
        return (JSONArray) call("read", alias, "{\"limit\":100}").get("result");
    }

    private JSONObject call(String procedure, String alias, String argument) throws Exception {
        // The alias and procedure are pasted in without escaping, and argument must already be
        // JSON text, which is why write passes the value through toJSONString.
        String body = "{\"auth\":{\"cik\":\"" + CIK + "\"},\"calls\":[{\"id\":1,\"procedure\":\"" + procedure
                + "\",\"arguments\":[{\"alias\":\"" + alias + "\"}," + argument + "]}]}";
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // Returns the first call's result object, which holds status and result.
        return (JSONObject) ((JSONArray) JSONValue.parse(answer.body())).get(0);
    }
}
