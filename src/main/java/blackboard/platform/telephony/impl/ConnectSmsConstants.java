package blackboard.platform.telephony.impl;

public interface ConnectSmsConstants
{
  
  public static final String CONNECT_PROXY_TOOL_VENDOR = "Blackboard";
  public static final String CONNECT_PROXY_TOOL_PROGRAM = "Connect Message Gateway";
  
  public static final String CONNECT_USER_MAP_NAME = "ConnectUserMap";
  /**
   * Time zone ID used when no other zone is available; Java resolves "EST" as a fixed UTC-5 offset
   * without daylight saving.
   */
  public static final String FALLBACK_TIMEZONE = "EST";
  
  /**
   * Maximum length allowed for mapping key used for Connect user mapping
   */
  public static final int MAX_MAPPING_KEY_LENGTH = 50;
}
