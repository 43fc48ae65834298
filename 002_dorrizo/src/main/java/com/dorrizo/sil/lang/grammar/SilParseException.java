/*
 * Gathers one or more parse errors into a single exception, held as a list of ErrorInfo entries.
 * Constructors and the add methods convert ParseException objects through toErrorInfo, which takes
 * the position from the current token. The list is created lazily on first use, and getErrorInfo
 * and getMessage then read the collected entries.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILInfoException;

import java.util.ArrayList;
import java.util.List;

/**
 * Parse exception that can carry several errors, each as an error info.
 */
public class SilParseException extends ParseException {
        
    // keeps track of several errors, if the failing parsing finds several
    // of them; the error info array can be returned.
    private List<ErrorInfo> errorInfos;
    
    /* -- basic constructs -- */
    
    public SilParseException() {
        super ();
        fillInStackTrace();
    }
    
    public SilParseException(ParseException e) {
        super ();
        fillInStackTrace();
        errorInfos = createFromSingularException(e);
    }
    
    public SilParseException(String message) {
        // A bare message is wrapped in a ParseException, so it ends up as a single ErrorInfo entry
        // through the constructor above.
        this(new ParseException(message));
    }
    
    public SilParseException(List<ParseException> errs) {
        super ();
        fillInStackTrace();
        // A null list gives an empty, non-null list, unlike the no-argument constructor, which
        // leaves the list null.
        errorInfos = toErrorInfos(errs);
    }
    
    public void addError(ParseException ex) {
        if (errorInfos == null) {
            errorInfos = new ArrayList<ErrorInfo>();
        }
        errorInfos.add(toErrorInfo(ex));
    }
    
    public void addError(SILInfoException ex) {
        if (errorInfos == null) {
            errorInfos = new ArrayList<ErrorInfo>();
        }
        errorInfos.add(ex.getErrorInfo());
    }
    
    /**
     * A null or empty list is ignored without creating the list.
     */
    public void addErrors(List<ErrorInfo> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (errorInfos == null) {
            errorInfos = new ArrayList<ErrorInfo>();
        }
        
        errorInfos.addAll(list);
    }
    
    public void addParseErrors(List<ParseException> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (errorInfos == null) {
            errorInfos = new ArrayList<ErrorInfo>();
        }
        
        for (ParseException parseException : list) {
            addError(parseException);
        }
    }
    
    /**
     * Returns a zero-length array rather than null when nothing was recorded.
     */
    public ErrorInfo[] getErrorInfo() {
        if (errorInfos == null) {
            return new ErrorInfo[0];
        }
        
        return errorInfos.toArray(new ErrorInfo[errorInfos.size()]);
    }
    
    @Override
    public String getMessage() {
        // With no list, the message is the fixed text "General Error", while an empty list yields
        // an empty string. Otherwise each message is followed by a newline, so entries "a" and "b"
        // give "a", a newline, "b" and a newline.
        if (errorInfos == null) {
            return "General Error";
        }
        StringBuilder sb = new StringBuilder();
        for (ErrorInfo e : errorInfos) {
            sb.append(e.getMessage()).append("\n");
        }
        return sb.toString();
    }
    
    private static List<ErrorInfo> createFromSingularException(ParseException e)
    {
        List<ErrorInfo> ret = new ArrayList<ErrorInfo>();
        ret.add(toErrorInfo(e));
        
        return ret;
    }
    
    private static List<ErrorInfo> toErrorInfos(List<ParseException> errs) {
        List<ErrorInfo> errInfos = new ArrayList<ErrorInfo>();
        if (errs != null) {
            for (ParseException e : errs) {
                errInfos.add(toErrorInfo(e));
            }
        }
        return errInfos;
    }
    
    /**
     * Without a current token, the entry's line and column default to 0.
     */
    private static ErrorInfo toErrorInfo(ParseException e) {
        return new ErrorInfo(
            (e.currentToken != null ? e.currentToken.beginLine : 0), 
            (e.currentToken != null ? e.currentToken.beginColumn : 0), 
            e.getMessage());
    }
}
