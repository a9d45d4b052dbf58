// Stands in for the WIRIS editor library's com.wiris.editor.services.ServicesException (not on Maven Central).
package com.wiris.editor.services;

public class ServicesException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ServicesException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
