/*
 * Sends the same emails as SendEmailRoutine, but reports the body as HTML to the mail sender.
 */
package com.dorrizo.sil.lang.routines;

public class SendHtmlEmailRoutine extends SendEmailRoutine{

    public SendHtmlEmailRoutine(String name) {
        super(name);
    }

    @Override
    protected boolean isHtml(){
        return true;
    }
    
}
