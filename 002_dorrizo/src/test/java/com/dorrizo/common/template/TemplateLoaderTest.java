/*
 * Parses template definitions from in-memory text with DefaultTemplateLoader and checks what it
 * builds. Action chains become ordered lists of action instances, and templates keep their key,
 * description, required inputs, resources and parameters. Malformed text is checked to fail with a
 * parse exception, and a template without resources with its own exception.
 */
package com.dorrizo.common.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import com.dorrizo.common.template.install.NullAction;
import com.dorrizo.common.template.install.ReplaceVariablesAction;
import com.dorrizo.common.template.loader.DefaultTemplateLoader;
import com.dorrizo.common.template.loader.TemplateParseException;

public class TemplateLoaderTest {

  private static DefaultTemplateLoader load(String text) throws Exception {
    // Every case is built from a StringReader, so no file is read.
    return new DefaultTemplateLoader(new StringReader(text), TemplateLoaderTest.class);
  }

  @Test
  public void chainsAndTemplatesAreParsed() throws Exception {
    // The text mixes a comment line, a tab between two action class names, and a resource split
    // over several lines. The check is that layout and whitespace do not change what is built.
    DefaultTemplateLoader loader = load("# a comment\n"
        + "action-chain:content\n"
        + "  com.dorrizo.common.template.install.ReplaceVariablesAction\tcom.dorrizo.common.template.install.NullAction\n"
        + "end\n"
        + "template complex\n"
        + "  A nice  template\n"
        + "  template-inputs var-1 var-2 end\n"
        + "  template-resource\n    text res1 /a.txt\n  end\n"
        + "  template-resource null res2 none end\n"
        + "  template-parameters p1 p2=v2 p3= end\n"
        + "end\n");

    // The chain keeps its actions in the order they are written: ReplaceVariablesAction first,
    // then NullAction.
    assertEquals(2, loader.getActionsChains().get("content").size());
    assertTrue(loader.getActionsChains().get("content").get(0) instanceof ReplaceVariablesAction);
    assertTrue(loader.getActionsChains().get("content").get(1) instanceof NullAction);

    Template t = loader.getTemplates().get(0);
    assertEquals("complex", t.getKey());
    // The double space in the source description is collapsed to one.
    assertEquals("A nice template", t.getDescription());
    assertEquals(new HashSet<String>(Arrays.asList("var-1", "var-2")), t.getRequiredInputs());
    assertEquals(2, t.getResources().size());
    assertTrue(t.getResources().get(0) instanceof TextTemplateResource);
    assertTrue(t.getResources().get(1) instanceof NullTemplateResource);
    // A parameter with no value (p1) and one with an empty value after the equals sign (p3) both
    // read back as the empty string.
    assertEquals("", t.getParameter("p1"));
    assertEquals("v2", t.getParameter("p2"));
    assertEquals("", t.getParameter("p3"));
  }

  @Test
  public void syntaxErrorsAreReported() throws Exception {
    String[] bad = {
        "template x template-resource null r v end",  // never closed
        "something",                                   // neither a chain nor a template
        "template end",                                // no template name
        "action-chain c template end",                 // a keyword inside a chain
        "template x template-resource zip r v end end", // unknown resource type
    };
    // Each bad text must be rejected while it is loaded; a text that loads without error fails the
    // test with that text as its message.
    for (String text : bad) {
      try {
        load(text);
        fail(text);
      } catch (TemplateParseException expected) {
        // reported
      }
    }
    try {
      load("template x end");
      fail("a template without resources");
    } catch (TemplateException expected) {
      // The exact message is compared, so any change to its wording breaks this test.
      assertEquals("Empty template; you should have something inside of it, you know ?", expected.getMessage());
    }
  }
}
