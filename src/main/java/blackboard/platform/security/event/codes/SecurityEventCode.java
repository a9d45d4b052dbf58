/*
 * Gives each basic security event a fixed int code and a readable message, both exposed through
 * ISecurityEventCode. SecurityEventType reads the int through getCode, and SecurityEventLogManager
 * keys its loggers by that int. The values are not contiguous and not in declaration order, so
 * ordinal() never stands in for getCode().
 */
package blackboard.platform.security.event.codes;

/**
 * Basic security event codes.
 * 
 */
public enum SecurityEventCode implements ISecurityEventCode
{
  /**
   * Each int should stay unique, because the logger map keys on it alone: a repeated value would
   * make two constants share one logger registration.
   */
  Login(0, "User Login."),

  InvalidUsername(1, "User Login failed due to invalid username."),

  InvalidPassword(2, "User Login failed due to invalid password."),

  Logout(3, "User Logout."),

  SessionExpiration(4, "User Session expired."),

  Error(5, "Authentication Error occured."),

  Info(6, "Authentication Information event occurred."),

  LoginCreated(7, "User Login created."),

  PasswordChanged(8, "User Password changed."),

  /**
   * Two constants share this line; the values still run consecutively from 9 to 12.
   */
  MaliciousFileDetected(9, "Malicious File Detected during file scan."), MaliciousFileDeleted(10, "Maliciuos File Deleted."),

  MaliciousFileScanStart(11, "Malicious File Scan Started."), MaliciousFileScanEnd(12, "Malicious File Scan Complete."),

  InvalidXSSNonce(13, "Invalid cross-site request forgery nonce for request authenticity and exception thrown. May be an indicator of a cross-site request forgery attack."),

  InvalidUrlRedirect(14, "Invalid url in request and exception thrown. May an indicator of attempts to perform arbitrary redirects to malicious websites."),

  UrlRedirectWhitelistAdd(15, "Invalid url detection whitelist entry added."),

  UrlRedirectWhitelistRemove(16, "Invalid url detection whitelist entry removed."),

  InvalidResourceLink(17, "Invalid resource link in course package detected and ignored. May be an indicator of attempts to gain unauthorized access to resources."),

  /**
   * The numbering jumps from 17 to 23 here, so code must not assume the values are consecutive.
   */
  ESAPIB2Missing(23, "Page not displayed and request no processed due to missing OWASP ESAPI Security Module B2 and exception thrown. Ensure the B2 is enabled since it is required."),

  InvalidInlineReceipt(24, "Message not displayed on page due to invalid inline receipt message signature value. May be an indicator of attempts to perform phishing or cross-site scripting attacks."),

  WhitelistViolation(25, "Invalid string detected due to Safe HTML whitelist violation."),

  InvalidInputDetected(26, "Invalid input detected and ignored. May be an indicator of attempts to perform phishing or cross-site scripting attacks."),

  /**
   * These constants are declared in the order 60, 1026, 50, so iterating values() does not give
   * ascending codes.
   */
  ProblemProcessingFile(60, "Problem Processing File Uploaded by Untrusted User"),

  InvalidPkIdDetected(1026, "Invalid PkId detected. May be an indicator of attempts to perform phishing or an area that requires an update to use the new API."),

  ResourceForbidden(50, "User or service did not possess necessary entitlement to access the resource. A server receives valid credentials that are not adequate to gain access."),

  UnauthorizedAccessAttempted(52, "Unauthorized attempt to access resource and lacks valid authentication credentials for the target resource."),

  EncryptionKeyCreated(70, "Encryption key created."),

  EncryptionKeyRemoved(72, "Encryption key removed.");

  /**
   * This value is what SecurityEventType.getCode returns for this constant, and the log entry
   * writes it as evt_code.
   */
  private final int _code;
  private final String _message;

  /**
   * Enum constructors are implicitly private, so the only codes are the constants listed above.
   */
  private SecurityEventCode(int code, String message)
  {
    _code = code;
    _message = message;
  }

  /**
   * Method to return the event code as an int.
   * 
   * @return eventCode
   */
  @Override
  public int getCode()
  {
    return _code;
  }

  /**
   * Method to return the message as a String.
   * 
   * @return message
   */
  @Override
  public String getMessage()
  {
    return _message;
  }
}
