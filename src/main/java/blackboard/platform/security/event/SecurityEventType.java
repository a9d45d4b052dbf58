package blackboard.platform.security.event;

import blackboard.platform.security.event.codes.ISecurityEventCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the core information about a SecurityEvent. It is used to create SecurityEvent objects.
 * 
 */
public class SecurityEventType
{
  private String _name;

  // category of the SecurityEvent
  private String _category;

  private ISecurityEventCode _securityEventCode;
  private int _code;

  // severity of the SecurityEvent
  private int _severity;

  // does this type of SecurityEvent represent a successful event? default to true for severity < 1
  private boolean _defaultIsSuccess;

  private List<String> _additionalProperties = new ArrayList<String>();

  /**
   * Constructor that treats the event as a success when severity < 1.
   * 
   * @param name
   * @param code
   * @param category
   * @param severity
   */
  @SuppressWarnings("nls")
  public SecurityEventType(String name, ISecurityEventCode code, String category, int severity)
  {
    // Severity 0 or below counts as a success; severity 1 or above counts as a failure, e.g.
    // severity 0 gives true and severity 3 gives false.
    this(name, code, category, severity, severity < 1);
  }

  /**
   * Constructor allows specifying if the event is success or not. Severity is NOT used to determine the success.
   * 
   * @param name
   * @param code
   * @param category
   * @param severity
   * @param isSuccess
   */
  public SecurityEventType(String name, ISecurityEventCode code, String category, int severity, boolean isSuccess)
  {
    setName(name);
    setSecurityEventCode(code);
    _category = category;
    _severity = severity;
    _defaultIsSuccess = isSuccess;
  }

  /**
   * Returns the name of the Security Event Type.
   * 
   * @return name
   */
  public String getName()
  {
    return _name;
  }

  /**
   * Sets the name of the Security Event Type.
   * 
   * @param name
   */
  private void setName(String name)
  {
    _name = name;
  }

  /**
   * Returns the security event code.
   * 
   * @return the code
   */
  public int getCode()
  {
    // Both the stored code and _code are set together by setSecurityEventCode, so this branch only
    // differs if the code object's own value changes after being set.
    if (_securityEventCode != null)
      return _securityEventCode.getCode();
    else
      return _code;
  }

  public ISecurityEventCode getSecurityEventCode()
  {
    return _securityEventCode;
  }

  public void setSecurityEventCode(ISecurityEventCode securityEventCode)
  {
    _securityEventCode = securityEventCode;
    // A null code throws here, so both constructors require a non-null ISecurityEventCode.
    _code = _securityEventCode.getCode();
  }

  /**
   * Returns the category of the security event.
   * 
   * @return the category
   */
  public String getCategory()
  {
    return _category;
  }

  /**
   * Returns the severity of the security event.
   * 
   * @return the severity
   */
  public int getSeverity()
  {
    return _severity;
  }

  /**
   * Returns true if the event type is a success. Otherwise, false meaning it is a failure. Default to true if severity
   * < 1.
   * 
   * @return true for a success
   */
  public boolean getIsSuccess()
  {
    return _defaultIsSuccess;
  }

  /**
   * Tells if a property has been registered as an additional property.
   * 
   * @param property
   * @return true if the property has been registered
   */
  public boolean isAdditionalProperty(String property)
  {
    return _additionalProperties.contains(property);
  }

  /**
   * Get the list of registered additional properties for this security event type.
   * 
   * @return _additionalProperties
   */
  public List<String> getAdditionalProperties()
  {
    // This returns the live list, so changes made by callers bypass the duplicate check in
    // registerAdditionalProperty.
    return _additionalProperties;
  }

  /**
   * Registers additional key value pairs to be reported for this security event.
   * 
   * @param additionalProperty
   */
  public void registerAdditionalProperty(String additionalProperty)
  {
    // Keeps the list free of duplicates, so each property is reported once in the log attributes.
    if (!_additionalProperties.contains(additionalProperty))
    {
      _additionalProperties.add(additionalProperty);
    }
  }

  /**
   * Removes a previously registered additional property for this security event.
   * 
   * @param additionalProperty
   */
  public void unregisterAdditionalProperty(String additionalProperty)
  {
    if (_additionalProperties.contains(additionalProperty))
    {
      // List.remove(Object) drops only the first match, which is enough because registration never
      // adds duplicates.
      _additionalProperties.remove(additionalProperty);
    }
  }
}
