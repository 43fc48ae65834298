/*
 * Pins the grammar rules scripts depend on by writing a short script to t.sil and comparing its
 * values as text. It covers operator precedence and associativity, and the truth values that && ||
 * and ! give. It also covers else-if chains and the dangling else, and both for forms. Error
 * recovery must report every syntax error with its position before anything runs, and include must
 * share the includer's context.
 */
package com.dorrizo.sil.lang.grammar;

import static com.dorrizo.sil.lang.SilScripts.interpreter;
import static com.dorrizo.sil.lang.SilScripts.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrizo.sil.lang.SILException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the SIL grammar that the scripts rest on.
 */
public class SILGrammarTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every call writes the same t.sil, so each run replaces the previous script.
     */
    private List<String> run(String... lines) throws Exception {
        return com.dorrizo.sil.lang.SilScripts.run(write(tmp.getRoot(), "t.sil", lines));
    }

    @Test
    public void operatorPrecedenceAndAssociativity() throws Exception {
        // Traced: a + b*4 - 10%4 = 2+12-2 = 12; (a+b)*-2 = -10; 20-5-3 = 12 from the left; 2*3/4 =
        // 1.5; 2*3%4 = 2; (a) - 1 = 1; (string) a + 1 joins into "21".
        assertEquals(Arrays.asList("12", "-10", "12", "1.5", "2", "1", "21"), run(
                "number a = 2; number b = 3;",
                "return a + b * 4 - 10 % 4, (a + b) * -2, 20 - 5 - 3, 2 * 3 / 4, 2 * 3 % 4,",
                "  (a) - 1, (string) a + 1;"));
        // || below &&, ! below the comparisons (!x < 3 is !(x < 3)), ?: lowest and right-associative
        assertEquals(Arrays.asList("yes", "eq", "false", "true", "2"), run(
                "boolean f = false; number x = 5;",
                "return x > 3 && !f ? \"yes\" : \"no\", x == 5 || f ? \"eq\" : \"ne\", !(x >= 5) || x != 5,",
                "  !x < 3, x < 3 ? 1 : x < 10 ? 2 : 3;"));
        // && and || give a boolean, also where the left operand alone decides
        assertEquals(Arrays.asList("false", "false", "true"), run("return 0 && true, \"\" && true, 1 || false;"));
        // ! negates a number's truth value, and an interval has none
        assertEquals(Arrays.asList("false", "true"), run("number n = 5; return !n, !0;"));
        try {
            // ! has no meaning for an interval, so the run ends in a SILException naming the
            // operator.
            run("interval iv = \"2d\";", "return !iv;");
            fail();
        } catch (SILException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Operator NOT not supported"));
        }
    }

    @Test
    public void elseIfChainsAndElseBindsToTheNearestIf() throws Exception {
        // grade gives A, B and C for 95, 60 and 10; the else after the nested if belongs to the
        // inner if (false), so s becomes "dangling".
        assertEquals(Arrays.asList("A", "B", "C", "dangling"), run(
                "function grade(number n) {",
                "  string g;",
                "  if (n > 90) g = \"A\"; else if (n > 50) g = \"B\"; else g = \"C\";",
                "  return g;",
                "}",
                "string s = \"\";",
                "if (true) if (false) s = \"inner\"; else s = \"dangling\";",
                "return grade(95), grade(60), grade(10), s;"));
    }

    @Test
    public void bothForForms() throws Exception {
        // Traced: 1+2+3 gives 6, the second loop adds 60 for 66, three passes add 300 for 366, and
        // j = 5, 3, 1 adds 3000 for 3366, leaving j at -1; a for-in binds a newly declared or an
        // existing variable.
        assertEquals(Arrays.asList("3366", "-1"), run(
                "number[] arr = {1, 2, 3}; number sum = 0; number y; number j;",
                "for (number x in arr) { sum += x; }",
                "for (y in arr) { sum += y * 10; }",
                "for (number i = 0; i < 3; i++) { sum += 100; }",
                "for (j = 5; j > 0; j -= 2) { sum += 1000; }",
                "return sum, j;"));
    }

    @Test
    public void everySyntaxErrorIsReportedWithItsPositionAndNothingRuns() throws Exception {
        File out = new File(tmp.getRoot(), "out.txt");
        // If any statement ran, the first line would create out.txt.
        File script = write(tmp.getRoot(), "bad.sil",
                "printInFile(\"" + out.getAbsolutePath() + "\", \"ran\");",
                "number b = ;",
                "function f(number n) {",
                "  n = n + ;",
                "  return n;",
                "}",
                "if (b > 1 {",
                "  b = 2;",
                "}",
                "while (true) ;",
                "return b;");
        // interpret() parses the whole file first, so all errors surface before any statement
        // runs.
        try {
            interpreter(script).interpret();
            fail();
        } catch (SilParseException e) {
            // each at the last token read before the error; the stray } follows the skipped if
            List<String> positions = new ArrayList<String>();
            for (ErrorInfo error : e.getErrorInfo()) {
                positions.add(error.getLine() + ":" + error.getColumn());
            }
            // Five entries in line order, since the parser resumes after each error and keeps
            // finding later ones.
            assertEquals(Arrays.asList("2:10", "4:9", "7:9", "8:8", "10:1"), positions);
        }
        // Not even the valid first line ran.
        assertFalse(out.exists());
    }

    @Test
    public void includeRunsTheFileInTheSameContextAndCheckReportsItsErrors() throws Exception {
        File lib = write(tmp.getRoot(), "lib.incl", "const string GREETING = \"hi\";", "function twice(number v) { return v * 2; }");
        // The included constant and function are visible to the including script.
        assertEquals(Arrays.asList("42", "hi"), run("include \"" + lib.getAbsolutePath() + "\";", "return twice(21), GREETING;"));

        File bad = write(tmp.getRoot(), "bad.incl", "number x = ;");
        try {
            // check() of the includer also parses the included file.
            interpreter(write(tmp.getRoot(), "t.sil", "number a = 1;", "include \"" + bad.getAbsolutePath() + "\";")).check();
            fail();
        } catch (SilParseException e) {
            assertEquals(1, e.getErrorInfo().length);
            assertTrue(e.getMessage(), e.getMessage().contains("at line 1, column 12"));
        }
    }
}
