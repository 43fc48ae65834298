/*
 * Shared helpers for the SIL tests. write joins the given lines into a UTF-8 file. interpreter
 * wraps a file in a new SILInterpreter with an empty map and the given arguments. run interprets
 * the file that way and turns each returned value into its text.
 */
package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.sources.SILFileSource;
import com.dorrizo.sil.lang.value.SILValue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Writes SIL scripts to files and runs them the way the plugins do.
 */
public class SilScripts {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    public static File write(File dir, String name, String... lines) throws IOException {
        File f = new File(dir, name);
        // Lines are joined with \n and end with one, so the n-th argument is line n in error
        // positions.
        FileUtils.writeStringToFile(f, String.join("\n", lines) + "\n", UTF8);
        return f;
    }

    public static SILInterpreter interpreter(File script, String... args) {
        // Each call builds a new interpreter with its own empty map.
        return new SILInterpreter(new SILFileSource(script, UTF8), new HashMap<String, String>(), args);
    }

    /** The returned values as text, or null when the script returned nothing. */
    public static List<String> run(File script, String... args) throws Exception {
        SILValue<?>[] values = interpreter(script, args).interpret();
        if (values == null) {
            return null;
        }
        List<String> texts = new ArrayList<String>();
        for (SILValue<?> v : values) {
            // toStringValue gives the text the tests compare, e.g. an array as 1|2|3.
            texts.add(v.toStringValue());
        }
        return texts;
    }
}
