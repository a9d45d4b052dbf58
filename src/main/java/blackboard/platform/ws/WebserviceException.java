package blackboard.platform.ws;

/**
 * A failure returned to a web service client; the message starts with the error code in brackets,
 * as the other web service failures do ("[WSFW000]...").
 */
public class WebserviceException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  private final String _code;

  public WebserviceException(String code, String message)
  {
    // Example: code "WSFW001" and message "Bad id" give "[WSFW001]Bad id", with no space after the
    // bracket.
    super("[" + code + "]" + message);
    // getCode returns the code without the brackets.
    _code = code;
  }

  public WebserviceException(String code, String message, Throwable cause)
  {
    super("[" + code + "]" + message, cause);
    _code = code;
  }

  public String getCode()
  {
    return _code;
  }
}
