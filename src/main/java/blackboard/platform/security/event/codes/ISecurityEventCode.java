package blackboard.platform.security.event.codes;

/**
 * Interface to any security event code. Used to return an event code and message using all types of Security event code
 * objects.
 * 
 */
public interface ISecurityEventCode
{
  /**
   * Method to return the event code as an int.
   * 
   * @return eventCode
   */
  public int getCode();

  /**
   * Method to return the message associated with the event code as a String.
   * 
   * @return message
   */
  public String getMessage();
}
