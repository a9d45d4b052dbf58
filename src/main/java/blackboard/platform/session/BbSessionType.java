package blackboard.platform.session;

public enum BbSessionType {

  // Normal: Main sessionId used by request params for various services.
  Normal,
  /**
   * isSecureType, isFileType and isNormalType compare by identity, so each of them matches exactly
   * one constant.
   */
  Secure,
  FileServer;

  /**
   * Utility method for testing the session type.
   * 
   * @return True for secure type.
   */
  public boolean isSecureType() {
    return this == Secure;
  }

  public boolean isFileType() {
    return this == FileServer;
  }
  
  /**
   * Utility method for testing the session type.
   * 
   * @return True for normal type.
   */
  public boolean isNormalType() {
    return this == Normal;
  }
}
