/*
 * Runs SIL programs remotely over the host's SOAP endpoints, the way a remote client would. A user
 * is created and a program that returns its caller and arguments is written under the SIL home
 * once for the class. Before each test, the plugin's parameters page is posted to switch the web
 * service on. Each test then gets a token from jirasoapservice-v2 and passes it to the
 * silsoapservice execute operation, using the hand-built envelope in soap. The assertions cover
 * the returned values and the null (nil) answers for refused runs.
 */
package com.dorrizo.jira.plugins.jjupin.services;

import static com.dorrizo.jira.testing.HostFixture.call;
import static com.dorrizo.jira.testing.HostFixture.home;
import static com.dorrizo.jira.testing.HostFixture.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.atlassian.crowd.embedded.impl.ImmutableUser;

/**
 * Remote runs over SOAP, as a client makes them: log in on the host's jirasoapservice-v2 for a token, then
 * run a program of the SIL home with parameters through the plugin's service and read its values.
 */
public class SILSoapServiceHostTest {

  /**
   * The user's name also serves as its password, its display name and the local part of its e-mail
   * address.
   */
  private static final String USER = "soapy";
  private static File program;

  @BeforeClass
  public static void userAndProgram() throws Exception {
    host().getJira().getUsers().addUser(ImmutableUser.newUser().name(USER).displayName(USER).emailAddress(USER + "@localhost")
        .active(true).toUser(), USER);
    // The program is placed under silprograms in the SIL home, because only paths inside that home
    // are accepted by execute (see refusedForAProgramOutsideTheSilHome).
    program = new File(home(), "silprograms/soap/who.sil");
    program.getParentFile().mkdirs();
    // The program returns three values: the running user, the first argument and the argument
    // count. For example, USER, "first" and "second" give [USER, "first", "2"].
    Files.write(program.toPath(), "return currentUser(), argv[0], size(argv);".getBytes(StandardCharsets.UTF_8));
  }

  @Before
  public void webServiceOnRunningAsTheCaller() throws Exception {
    // An empty run-as user leaves the program running as the token's owner;
    // runAsUserTakesThePlaceOfTheCaller overrides this.
    webService("true", "");
  }

  @Test
  public void runsAProgramOfTheSilHomeAsTheTokensUserAndAnswersItsValues() throws Exception {
    String token = soap("jirasoapservice-v2", "login", USER, USER).get(0);
    assertEquals(Arrays.asList(USER, "first", "2"), execute(token, program.getPath(), "first", "second"));
  }

  @Test
  public void runAsUserTakesThePlaceOfTheCaller() throws Exception {
    // With a run-as user set, currentUser() reports that user instead of the token's owner, so the
    // first value is "admin".
    webService("true", "admin");
    assertEquals(Arrays.asList("admin", "x", "1"), execute(login(), program.getPath(), "x"));
  }

  @Test
  public void refusedWhenTheWebServiceIsOff() throws Exception {
    webService("false", "");
    // A switched-off service gives a nil answer, which soap turns into null.
    assertNull(execute(login(), program.getPath(), "x"));
  }

  @Test
  public void refusedForAProgramOutsideTheSilHome() throws Exception {
    File outside = new File(home(), "outside.sil");
    Files.write(outside.toPath(), "return 1;".getBytes(StandardCharsets.UTF_8));
    String token = login();
    assertNull(execute(token, outside.getPath()));
    // The path starts inside silprograms but climbs out with "..", so the refusal shows the check
    // goes by where the path resolves, not by its prefix.
    assertNull(execute(token, new File(home(), "silprograms/../outside.sil").getPath()));
  }

  @Test
  public void refusedForAnUnknownOrLoggedOutToken() throws Exception {
    assertNull(execute("no-such-token", program.getPath(), "x"));
    String token = login();
    // Logout answers the single value "true"; after that, the same token is refused.
    assertEquals(Arrays.asList("true"), soap("jirasoapservice-v2", "logout", token));
    assertNull(execute(token, program.getPath(), "x"));
    // A wrong password comes back as a SOAP fault, which soap reports as one entry beginning
    // "FAULT: ".
    assertTrue(soap("jirasoapservice-v2", "login", USER, "wrong").get(0).startsWith("FAULT: "));
  }

  /** Switches the web service and sets its run-as user on the plugin's page, as an administrator does. */
  private static void webService(String enabled, String runAs) throws Exception {
    // call returns the status as its first entry. "200" shows the admin's post was accepted.
    assertEquals("200", call("POST", "admin", "/secure/admin/AdminPageResources.jspa", "action", "submit", "prm_WSEnabled", enabled,
        "prm_WSRunAs", runAs)[0]);
  }

  private static String login() throws Exception {
    return soap("jirasoapservice-v2", "login", USER, USER).get(0);
  }

  private static List<String> execute(String token, String path, String... params) throws Exception {
    return soap("silsoapservice", "execute", token, path, params);
  }

  /**
   * A call of the operation with the arguments (strings or string arrays) at /rpc/soap/service;
   * its values (one for a single value), null for a nil answer, or "FAULT: message".
   */
  private static List<String> soap(String service, String operation, Object... args) throws Exception {
    // The envelope has no namespace on the operation element, and the arguments are named in0, in1
    // and so on in order.
    StringBuilder body = new StringBuilder("<Envelope xmlns='http://schemas.xmlsoap.org/soap/envelope/'><Body><" + operation + ">");
    for (int i = 0; i < args.length; i++) {
      // String arguments are XML-escaped in place. A String[] becomes a run of item elements. Any
      // other type leaves the element empty.
      String value = args[i] instanceof String ? StringEscapeUtils.escapeXml((String) args[i]) : "";
      if (args[i] instanceof String[]) {
        for (String item : (String[]) args[i]) {
          value += "<item>" + StringEscapeUtils.escapeXml(item) + "</item>";
        }
      }
      body.append("<in" + i + ">" + value + "</in" + i + ">");
    }
    body.append("</" + operation + "></Body></Envelope>");
    HttpURLConnection c = (HttpURLConnection) new URL(host().getBaseUrl() + "/rpc/soap/" + service).openConnection();
    c.setRequestMethod("POST");
    c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
    // SOAP 1.1 requires a SOAPAction header; an empty quoted value is sent here.
    c.setRequestProperty("SOAPAction", "\"\"");
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    Element answer;
    // A SOAP fault comes back with an error status, so its body is read from the error stream
    // instead of the input stream.
    try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      answer = f.newDocumentBuilder().parse(in).getDocumentElement();
    }
    List<String> values = new ArrayList<String>();
    // A faultstring anywhere in the answer ends parsing with its text as the only value.
    NodeList fault = answer.getElementsByTagName("faultstring");
    if (fault.getLength() > 0) {
      values.add("FAULT: " + fault.item(0).getTextContent());
      return values;
    }
    NodeList returned = answer.getElementsByTagName(operation + "Return");
    // The answer is taken as nil when the first Return element carries xsi:nil="true".
    if ("true".equals(((Element) returned.item(0)).getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) {
      return null;
    }
    for (int i = 0; i < returned.getLength(); i++) {
      // Nested Return elements all match the tag search. Elements that have child elements are
      // skipped, so only the leaf values are collected, in document order.
      if (((Element) returned.item(i)).getElementsByTagName("*").getLength() == 0) {
        values.add(returned.item(i).getTextContent());
      }
    }
    return values;
  }
}
