package com.dorrizo.sil.lang.grammar;

import java.io.Serializable;

/**
 * One error found in a script: where it is and its message. The message is kept as given; callers
 * that want the position in the text put it there themselves.
 */
public class ErrorInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int line;
    private final int column;
    private final String message;

    public ErrorInfo(int line, int column, String message) {
        this.line = line;
        this.column = column;
        this.message = message;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public String getMessage() {
        return message;
    }
}
