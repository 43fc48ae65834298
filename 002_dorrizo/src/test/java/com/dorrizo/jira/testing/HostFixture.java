package com.dorrizo.jira.testing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import host.JiraHost;

/**
 * One stand-in host per test JVM, started on a free port with a new Jira home, and the HTTP calls the tests
 * make to it as a user would.
 */
public final class HostFixture {

  private static JiraHost host;
  private static final Properties settings = new Properties();

  private HostFixture() {
  }

  public static synchronized JiraHost host() throws Exception {
    if (host == null) {
      Properties p = new Properties();
      p.putAll(settings);
      p.setProperty("host.port", "0");
      p.setProperty("jira.home", Files.createTempDirectory("jira-home").toString());
      host = JiraHost.start(p);
      final JiraHost started = host;
      Runtime.getRuntime().addShutdownHook(new Thread(started::stop));
    }
    return host;
  }

  /**
   * Sets (or, given null, removes) a setting of the host, e.g. smtp.port; a running host that has another value is
   * stopped, so the next call starts one with it.
   */
  public static synchronized void setting(String name, String value) {
    if (host != null && (value == null ? host.getSetting(name, null) != null : !value.equals(host.getSetting(name, null)))) {
      stop();
    }
    if (value == null) {
      settings.remove(name);
    } else {
      settings.setProperty(name, value);
    }
  }

  /** Stops the host; the next call starts a new one. */
  public static synchronized void stop() {
    if (host != null) {
      host.stop();
      host = null;
    }
  }

  public static File home() throws Exception {
    return host().getJira().getHome();
  }

  /** The HTTP status and body of a call; form fields given as name, value, name, value... */
  public static String[] call(String method, String user, String path, String... form) throws Exception {
    StringBuilder body = new StringBuilder();
    for (int i = 0; i < form.length; i += 2) {
      body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
    }
    return request(method, user, path, form.length > 0 ? "application/x-www-form-urlencoded" : null, null, form.length > 0 ? body.toString() : null);
  }

  /** The user's call with a JSON body (or none), asking for JSON; the HTTP status and body. */
  public static String[] callJson(String method, String user, String path, String body) throws Exception {
    return request(method, user, path, body != null ? "application/json" : null, "application/json", body);
  }

  private static String[] request(String method, String user, String path, String contentType, String accept, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(host().getBaseUrl() + path).openConnection();
    c.setRequestMethod(method);
    if (user != null) {
      String credentials = user + ":" + (user.equals("admin") ? "admin" : user);
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    if (accept != null) {
      c.setRequestProperty("Accept", accept);
    }
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = c.getResponseCode();
    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (in != null) {
      try (InputStream i = in) {
        byte[] buf = new byte[8192];
        for (int n; (n = i.read(buf)) > 0;) {
          bytes.write(buf, 0, n);
        }
      }
    }
    return new String[] { String.valueOf(status), bytes.toString("UTF-8") };
  }


  /** A POST of the admin to a REST path of the commons plugin, e.g. "/api/runScript"; the JSON answer. */
  public static JsonNode commons(String path, String... form) throws Exception {
    return json(call("POST", "admin", "/rest/dorrizo/commons/latest" + path, form)[1]);
  }

  /** A POST of a JSON body as the user to a REST path, e.g. "/rest/dorrizo/commons/latest/rungadget/run"; the JSON answer. */
  public static JsonNode postJson(String user, String path, String body) throws Exception {
    return json(request("POST", user, path, "application/json", null, body)[1]);
  }


  public static JsonNode json(String text) throws IOException {
    return new ObjectMapper().readTree(text);
  }

  /**
   * Runs a script as the REST call runs it (as the user, on the issue if a key is given) and waits for its
   * values; an error comes back as the single value "ERROR: message".
   */
  public static List<String> runScript(String user, String issueKey, String script, String... args) throws Exception {
    List<String> form = new ArrayList<String>();
    form.add("script");
    form.add(script);
    if (issueKey != null) {
      form.add("issueKey");
      form.add(issueKey);
    }
    for (String a : args) {
      form.add("args");
      form.add(a);
    }
    JsonNode scheduled = json(call("POST", user, "/rest/dorrizo/commons/latest/api/runScript", form.toArray(new String[0]))[1]);
    if (!scheduled.get("error").isNull()) {
      return listOf("ERROR: " + scheduled.get("error").getTextValue());
    }
    return result(user, scheduled.get("key").asText());
  }

  public static List<String> result(String user, String key) throws Exception {
    for (int i = 0; i < 600; i++) {
      JsonNode r = json(call("POST", user, "/rest/dorrizo/commons/latest/api/getResult", "key", key)[1]);
      if (!r.get("isRunning").asBoolean()) {
        if (!r.get("error").isNull()) {
          return listOf("ERROR: " + r.get("error").getTextValue());
        }
        List<String> values = new ArrayList<String>();
        for (JsonNode v : r.get("results")) {
          values.add(v.getTextValue());
        }
        return values;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("script still running");
  }

  private static List<String> listOf(String s) {
    List<String> l = new ArrayList<String>();
    l.add(s);
    return l;
  }
}
