/*
 * Runs SIL programs through SILInterpreter, via the SilScripts helpers, and compares the returned
 * values as text. One broad program, covering include, struct, arrays, loops, try/catch and the
 * basic types, is run plainly and twice with the sil.JCIE trace flag set, and every run must give
 * the same values. Further tests check that check() reports errors with positions and runs
 * nothing, the routines that need no server, system() with a large error stream, and numbers of
 * large magnitude.
 */
package com.dorrizo.sil.lang;

import static com.dorrizo.sil.lang.SilScripts.interpreter;
import static com.dorrizo.sil.lang.SilScripts.run;
import static com.dorrizo.sil.lang.SilScripts.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrizo.common.sys.TraceFlags;
import com.dorrizo.sil.lang.grammar.ErrorInfo;
import com.dorrizo.sil.lang.grammar.SilParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library's jobs, through SILInterpreter as the plugins call it.
 */
public class SILInterpreterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the include file and the main program into the test's temporary folder; include gets
     * an absolute path, so the working directory does not matter.
     */
    private File program() throws Exception {
        File lib = write(tmp.getRoot(), "lib.incl", "const string GREETING = \"hi\";", "function twice(number v) { return v * 2; }");
        return write(tmp.getRoot(), "program.sil",
                "include \"" + lib.getAbsolutePath() + "\";",
                "struct Point { number x; number y; }",
                "Point p; p.x = 3; p.y = 4;",
                "number[] nums = {1, 2, 3}; nums[1] = 20;",
                "string s = \"\"; boolean ok = true; date d = \"2020-01-15\"; interval iv = \"1d 2h\";",
                "const number LIMIT = 10;",
                "number total = 0;",
                "for (number i = 1; i <= 5; i++) { total += i; }",
                "for (number n in nums) { s = s + n; }",
                "number w = 0; while (w < 10) { w = w + 3; }",
                "number k = 0; do { k += 2; } while (k < 7);",
                "string r = \"none\";",
                "try { throw \"boom\"; } catch (string e) { r = \"caught \" + e; }",
                "if (total > 100) { s = \"big\"; } else if (total == 15) { s = s + \"!\"; } else { s = \"other\"; }",
                "return twice(21), GREETING, p.x * p.x + p.y * p.y, nums[1], total, s, w, k, r,",
                "  ok ? \"yes\" : \"no\", (string) LIMIT + \"!\", d, iv, argv[0];");
    }

    /**
     * Traced: twice(21)=42; 3*3+4*4=25; nums[1] was set to 20; total is 1+2+3+4+5=15; s joins 1,
     * 20 and 3 into "1203" and gains "!" because total==15; w goes 3, 6, 9, 12; k goes 2, 4, 6, 8;
     * the date prints with a 00:00:00 time.
     */
    private static final List<String> PROGRAM_VALUES = Arrays.asList("42", "hi", "25", "20", "15", "1203!", "12", "8",
            "caught boom", "yes", "10!", "2020-01-15 00:00:00", "1d 2h", "arg");

    @Test
    public void runsAProgramAndReturnsItsValues() throws Exception {
        // "arg" becomes argv[0], the last value returned.
        assertEquals(PROGRAM_VALUES, run(program(), "arg"));
    }

    @Test
    public void cachedScriptGivesTheSameResults() throws Exception {
        File program = program();
        // TraceFlags is static state, so the flag is reset in finally to keep it out of other
        // tests.
        TraceFlags.setValue("sil.JCIE", 1);
        try {
            assertEquals(PROGRAM_VALUES, run(program, "arg")); // parsed, then stored
            assertEquals(PROGRAM_VALUES, run(program, "arg")); // a copy of the stored tree
        } finally {
            TraceFlags.setValue("sil.JCIE", 0);
        }
    }

    @Test
    public void checkReportsErrorsWithTheirPositionAndRunsNothing() throws Exception {
        File out = new File(tmp.getRoot(), "out.txt");
        // Running this program would create out.txt, so an absent file shows that check() only
        // parsed it.
        interpreter(write(tmp.getRoot(), "ok.sil", "printInFile(\"" + out.getAbsolutePath() + "\", \"x\");", "return 1;")).check();
        assertFalse(out.exists());

        try {
            interpreter(write(tmp.getRoot(), "bad.sil", "number a = 1;", "number b = ;", "a = c;")).check();
            fail();
        } catch (SilParseException e) {
            List<String> positions = new ArrayList<String>();
            for (ErrorInfo error : e.getErrorInfo()) {
                positions.add(error.getLine() + ":" + error.getColumn());
            }
            // the undefined variable (at the assignment) and the syntax error (at the last good token)
            assertTrue(positions.toString(), positions.containsAll(Arrays.asList("3:3", "2:10")));
        }
    }

    @Test
    public void standardRoutinesThatNeedNoServer() throws Exception {
        File text = new File(tmp.getRoot(), "text.txt");
        File sub = write(tmp.getRoot(), "sub.sil", "return \"sub:\" + argv[0];");
        File program = write(tmp.getRoot(), "routines.sil",
                "string[] parts = split(\"a,b,c\", \",\");",
                "date d = \"2020-01-15\"; interval iv = \"2d\";",
                "printInFile(\"" + text.getAbsolutePath() + "\", \"line\");",
                "string[] out = system(\"echo hi\");",
                "logPrint(\"INFO\", \"hello\");",
                "return size(parts), toUpper(\"abc\"), substring(\"hello\", 1, 3), power(2, 10), year(d), d + iv,",
                "  arraySort({3, 1, 2}, false), matchText(\"abc123\", \"[0-9]+\"), fileExists(\"" + text.getAbsolutePath() + "\"),",
                "  trim(readFromTextFile(\"" + text.getAbsolutePath() + "\")), silEnv(\"sil.home\"), trim(out[1]),",
                "  call(\"\", \"" + sub.getAbsolutePath() + "\", \"X\"), runSILInline(\"return 1 + 2;\", {}), isNull(d);");
        // Traced: split gives 3 parts; substring("hello", 1, 3) is "el"; power(2, 10)=1024;
        // 2020-01-15 plus 2d is 2020-01-17; out[1] holds the standard output "hi"; call with an
        // empty system runs the file with "X" as argv[0]; isNull(d) is false because d was set;
        // silEnv gives "." here.
        assertEquals(Arrays.asList("3", "ABC", "el", "1024", "2020", "2020-01-17 00:00:00", "1|2|3", "123", "true",
                "line", ".", "hi", "sub:X", "3", "false"), run(program));
    }

    /**
     * The child writes 200000 bytes to its error stream before its output line, more than a pipe
     * usually buffers, so it would block unless both streams are drained as it runs; the timeout
     * turns a hang into a failure.
     */
    @Test(timeout = 30000)
    public void systemReadsTheErrorStreamWhileTheOutputRuns() throws Exception {
        File noisy = write(tmp.getRoot(), "noisy.sh", "yes x | head -c 200000 >&2", "echo done");
        // out[1] is the output and out[2] the error text, of which only the first character is
        // compared.
        assertEquals(Arrays.asList("done", "x"), run(write(tmp.getRoot(), "noisy.sil",
                "string[] out = system(\"sh " + noisy.getAbsolutePath() + "\");", "return trim(out[1]), substring(out[2], 0, 1);")));
    }

    @Test
    public void numbersKeepTheirMagnitudeAndEmptyNumbersSortLast() throws Exception {
        // fact(21) is beyond the long range and comes back as a double, the 4000w interval keeps
        // its weeks, and the unset number sorts after the others.
        File program = write(tmp.getRoot(), "numbers.sil",
                "interval weeks = \"4000w\"; number empty;",
                "return fact(21), round(100000000000000000000, 0), round(123456789012345678, 2), weeks,",
                "  arraySort({3, empty, 1, 2}, false);");
        // 123456789012345678 has no exact double, so rounding shows the nearest one,
        // 1.23456789012345664E17, and the empty number prints as NaN.
        assertEquals(Arrays.asList("5.109094217170944E19", "1.0E20", "1.23456789012345664E17", "4000w", "1|2|3|NaN"),
                run(program));
    }
}
