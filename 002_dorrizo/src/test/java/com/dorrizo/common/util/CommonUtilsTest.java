/*
 * Exercises helpers of the common util package against real files in a JUnit temporary folder. It
 * covers DES3 encryption with a key store file, zip entry reads, translation from resource
 * bundles, property lookup, HTML and plain-text escaping, the template registry and locale-aware
 * text templates. The system property and the registry template are removed again at the end of
 * their tests. The global key store path is left pointing at the temporary file.
 */
package com.dorrizo.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorrizo.common.util.template.TemplateBuilder;
import com.dorrizo.common.util.template.TemplateRegistry;
import com.dorrizo.common.util.text.TextTemplate;

public class CommonUtilsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void des3RoundTripThroughTheGlobalKeyStore() throws Exception {
    File keyStore = new File(tmp.getRoot(), "des3.key");
    // The store is pointed at a file inside the temporary folder before the global holder is
    // fetched, so the key is kept there.
    DES3KeyHolder.Factory.setGlobalDES3KeyStore(keyStore.getAbsolutePath());
    DES3KeyHolder holder = DES3KeyHolder.Factory.getGlobalFileDES3Holder();

    byte[] secret = CryptoUtils.encryptDES("the plain text", holder);
    assertEquals("the plain text", CryptoUtils.decryptDES(secret, holder));
    // the key store was created and a holder reading it back decrypts the same bytes
    assertEquals("the plain text", CryptoUtils.decryptDES(secret, new DES3LocalFileKeyHolder(keyStore.getAbsolutePath())));
  }

  @Test
  public void zipEntriesAreReadBack() throws Exception {
    File zip = tmp.newFile("a.zip");
    // Try-with-resources closes the stream, which writes the zip's central directory before the
    // file is read back.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("dir/hello.txt"));
      out.write("hello zip".getBytes(StandardCharsets.UTF_8));
      out.closeEntry();
    }
    assertArrayEquals("hello zip".getBytes(StandardCharsets.UTF_8), ZipUtils.getEntry(zip, "dir/hello.txt"));
    // 9 is the byte length of "hello zip" in UTF-8.
    assertEquals(9, ZipUtils.getEntryLength(zip, "dir/hello.txt"));
    // A missing entry gives -1 for its length and null for its content, not an exception.
    assertEquals(-1, ZipUtils.getEntryLength(zip, "missing"));
    assertNull(ZipUtils.getEntry(zip, "missing"));
  }

  @Test
  public void translationsFollowTheLocaleAndMarkMissingKeys() {
    String bundle = "com.dorrizo.common.util.messages";
    // French is read from a French bundle, and Locale.ROOT from the base bundle.
    assertEquals("Bonjour", TranslationTool.translate(Locale.FRENCH, "greeting", bundle));
    assertEquals("Hello", TranslationTool.translate(Locale.ROOT, "greeting", bundle));
    // A missing key and a missing bundle both give the key wrapped in three question marks on each
    // side.
    assertEquals("???nope???", TranslationTool.translate(Locale.FRENCH, "nope", bundle));
    assertEquals("???greeting???", TranslationTool.translate(Locale.FRENCH, "greeting", "no.such.bundle"));
  }

  @Test
  public void systemPropertyWinsOverTheEnvironment() {
    // Takes any environment variable name, so the test needs at least one variable set; with none,
    // next() throws NoSuchElementException.
    String envName = System.getenv().keySet().iterator().next();
    // No system property has the name dorrizo.test.none, so the value comes from the environment
    // variable.
    assertEquals(System.getenv(envName), SystemUtils.getProperty("dorrizo.test.none", envName));
    System.setProperty("dorrizo.test.prop", "from-java");
    try {
      assertEquals("from-java", SystemUtils.getProperty("dorrizo.test.prop", envName));
    } finally {
      // Cleared in finally so that later tests do not see the property.
      System.clearProperty("dorrizo.test.prop");
    }
  }

  @Test
  public void htmlAndPlainTextEscapes() {
    // The Java literal holds a backslash followed by n, not a newline. The angle brackets become
    // entities, the ampersand of &amp; is escaped again to &amp;amp;, and the backslash-n becomes
    // a br tag.
    assertEquals("a &lt;b&gt; &amp;amp;<br/>", EncodingHelper.escapeHtmlChars("a <b> &amp;\\n"));
    // The same two-character backslash-n becomes CR LF in plain text.
    assertEquals("one\r\ntwo", EncodingHelper.escapeTextPlainChars("one\\ntwo"));
  }

  @Test
  public void registeredTemplateServesItsResources() throws Exception {
    // TemplateRegistry is a single shared instance, so the key k1 is removed at the end of the
    // test.
    TemplateRegistry.getInstance().addTemplate(new TemplateBuilder().addKey("k1").addName("First")
        .addProperty("bundle", "com/dorrizo/common/util/messages.properties")
        .addClassLoader(getClass().getClassLoader()).build());

    assertEquals("First", TemplateRegistry.getInstance().getTemplate("k1").getName());
    try (InputStream in = TemplateRegistry.getInstance().getTemplate("k1").getResource("bundle")) {
      assertEquals("greeting=Hello", IOUtils.toString(in, StandardCharsets.UTF_8).trim());
    }
    // A property name that was never added gives a null stream.
    assertNull(TemplateRegistry.getInstance().getTemplate("k1").getResource("other"));
    TemplateRegistry.getInstance().removeTemplate("k1");
    assertNull(TemplateRegistry.getInstance().getTemplate("k1"));
  }

  /**
   * The template expression $user.name$ reads getName() of this object, which gives Ann.
   */
  public static class Person {
    public String getName() {
      return "Ann";
    }
  }

  @Test
  public void textTemplateFillsVariablesFromTheLocaleDirectory() throws Exception {
    File base = tmp.newFolder("tpl");
    File en = new File(base, "en");
    en.mkdir();
    // The en folder holds the UK text and the base folder a fallback. In the UK text, $$ becomes
    // empty and the unclosed $open is left as it is.
    Files.write(new File(en, "mail.tpl").toPath(), "Salut $user.name$, $count$ $when$ $$ $open".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(base, "mail.tpl").toPath(), "Hi".getBytes(StandardCharsets.UTF_8));

    Map<String, Object> values = new HashMap<String, Object>();
    values.put("user", new Person());
    values.put("count", 1234.5);
    values.put("when", new java.util.Date(0));
    TextTemplate t = TextTemplate.getInstance(base, Locale.UK, TimeZone.getTimeZone("UTC"), "yyyy-MM-dd", null, null, tmp.getRoot());
    // Worked: 1234.5 prints as 1,234.5 in the UK locale, and Date(0) in UTC with yyyy-MM-dd prints
    // 1970-01-01. The empty $$ leaves two spaces before $open.
    assertEquals("Salut Ann, 1,234.5 1970-01-01  $open", t.getStringText("mail", values));
    // No de folder exists for Locale.GERMANY, so the base mail.tpl is used. Its name is given here
    // with the extension, while "mail" above is found without it.
    assertEquals("Hi", TextTemplate.getInstance(base, Locale.GERMANY, TimeZone.getTimeZone("UTC"), null, null, null, null)
        .getStringText("mail.tpl", Collections.<String, Object>emptyMap()));
    // A template with no file gives null rather than an exception.
    assertNull(t.getStringText("absent", values));
  }
}
