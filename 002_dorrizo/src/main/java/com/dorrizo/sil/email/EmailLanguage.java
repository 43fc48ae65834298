package com.dorrizo.sil.email;

/**
 * Selects whose language an e-mail uses: the recipient's or the sender's.
 */
public enum EmailLanguage
{

    /**
     * Use the receiver language.
     */
    RECEIVER_LANG,
     /**
     * Use the sender language.
     */
    SENDER_LANG;
}
