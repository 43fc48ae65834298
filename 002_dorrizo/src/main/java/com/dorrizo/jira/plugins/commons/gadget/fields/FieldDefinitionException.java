/*
 * Unchecked exception raised when a gadget field definition read from a queue of string tokens is
 * malformed, for example a value list shorter than its count or an unterminated render-option
 * block.
 */
package com.dorrizo.jira.plugins.commons.gadget.fields;

public class FieldDefinitionException extends RuntimeException {

   private static final long serialVersionUID = -1922107188563586379L;

   public FieldDefinitionException() {
   }

   public FieldDefinitionException(String message) {
      super(message);
   }

   public FieldDefinitionException(Throwable cause) {
      super(cause);
   }

   public FieldDefinitionException(String message, Throwable cause) {
      super(message, cause);
   }

}
