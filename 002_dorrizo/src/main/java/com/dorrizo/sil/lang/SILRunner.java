package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.grammar.ErrorInfo;
import com.dorrizo.sil.lang.grammar.SILThrowException;
import com.dorrizo.sil.lang.grammar.SilParseException;
import com.dorrizo.sil.lang.grammar.TokenMgrError;
import com.dorrizo.sil.lang.sources.SILFileSource;
import com.dorrizo.sil.lang.value.SILValue;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Example: runs the SIL file given first on the command line with the arguments after it (argv in
 * the script), prints the values it returns one a line, and the errors with their line and column.
 * <pre>java -cp ... com.dorrizo.sil.lang.SILRunner script.sil [argument ...]</pre>
 */
public class SILRunner {

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: SILRunner <script.sil> [argument ...]");
            System.exit(2);
        }
        SILInterpreter interpreter = new SILInterpreter(new SILFileSource(new File(args[0]), Charset.forName("UTF-8")),
                new HashMap<String, String>(), Arrays.copyOfRange(args, 1, args.length));
        try {
            SILValue<?>[] values = interpreter.interpret();
            if (values != null) {
                for (SILValue<?> value : values) {
                    System.out.println(value.toStringValue());
                }
            }
        } catch (SilParseException e) {
            for (ErrorInfo error : e.getErrorInfo()) {
                printError(error);
            }
            System.exit(1);
        } catch (SILInfoException e) {
            printError(e.getErrorInfo());
            System.exit(1);
        } catch (SILException | TokenMgrError | SILThrowException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    private static void printError(ErrorInfo error) {
        System.err.println(String.format("line %d, column %d: %s", error.getLine(), error.getColumn(), error.getMessage()));
    }
}
