/*
 * Gives JavaMail a fixed user name and password: every call to getPasswordAuthentication returns a
 * new PasswordAuthentication built from the two values stored by the constructor.
 */
package com.dorrizo.jira.commons.jira.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * SMTPAuthenticator
 */
public class SMTPAuthenticator extends Authenticator {

  private String user;
  private String password;

  /**
   * @param username
   * @param password
   */
  public SMTPAuthenticator(String username, String password) {
    super();
    user = username;
    this.password = password;
  }

  /* (non-Javadoc)
   * @see javax.mail.Authenticator#getPasswordAuthentication()
   */
  @Override
  public PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication(user, password);
  }
}
