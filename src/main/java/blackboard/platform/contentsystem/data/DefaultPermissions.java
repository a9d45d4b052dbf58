/*
 * Holds read, write, delete and manage flags for an optional course role and converts them to and
 * from a compact letter string. Parsing a string sets one flag per recognized letter. toString
 * writes the set flags back in the fixed order r, w, d, m.
 */
package blackboard.platform.contentsystem.data;

import blackboard.data.course.CourseMembership;

public class DefaultPermissions
{
  /**
   * Only the role is set; all four flags stay false.
   */
  public DefaultPermissions(CourseMembership.Role role)
  {
    _role = role;
  }
  
  public DefaultPermissions(String externalString)
  {
    this(null,externalString);
  }
  
  public DefaultPermissions(CourseMembership.Role role, String externalString)
  {
    _role = role;
    
    // split the incoming string apart
    for (int i=0; i < externalString.length(); i++)
    {
      if (externalString.charAt(i) == 'r') { _isRead = true; }
      else if (externalString.charAt(i) == 'w') { _isWrite = true; }
      else if (externalString.charAt(i) == 'd') { _isDelete = true; }
      else if (externalString.charAt(i) == 'm') { _isManage = true; }
    }
  }
 
  public DefaultPermissions(CourseMembership.Role role, boolean read, boolean write, boolean delete, boolean manage)
  {
    _role = role;
    _isRead = read;
    _isWrite = write;
    _isDelete = delete;
    _isManage = manage;
  }
  
  public CourseMembership.Role getRole()
  {
    return _role;
  }
  
  public void setRole(CourseMembership.Role role)
  {
    _role = role;
  }
  
  public boolean getRead()
  {
    return _isRead;
  }

  public void setRead(boolean bval)
  {
    _isRead = bval;
  }
  
  public boolean getWrite()
  {
    return _isWrite;
  }
  
  public void setWrite(boolean bval)
  {
    _isWrite = bval;
  }
  
  public boolean getDelete()
  {
    return _isDelete;
  }
  
  public void setDelete(boolean bval)
  {
    _isDelete = bval;
  }
  
  public boolean getManage()
  {
    return _isManage;
  }
  
  public void setManage(boolean bval)
  {
    _isManage = bval;  
  }
  
  @Override
  public String toString()
  {
    // Output order is fixed whatever the input order was, so parsing "mr" and printing gives "rm";
    // with no flags set the result is an empty string.
    StringBuilder strBuff = new StringBuilder();
    
    if (_isRead) { strBuff.append("r"); }
    if (_isWrite) { strBuff.append("w"); }
    if (_isDelete) { strBuff.append("d"); }
    if (_isManage) { strBuff.append("m"); }
    
    return strBuff.toString();
  }
  
  /**
   * True only when all four flags are set.
   */
  public boolean hasAllPerms()
  {
    if (_isRead && _isWrite && _isDelete && _isManage)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Static factories that delegate to the matching constructors; the one-argument form leaves the
   * role null.
   */
  public static DefaultPermissions fromExternalString(CourseMembership.Role role, String externalString)
  {
    DefaultPermissions _dp = new DefaultPermissions(role,externalString);
    return _dp;
  }
  
  public static DefaultPermissions fromExternalString(String externalString)
  {
    DefaultPermissions _dp = new DefaultPermissions(externalString);
    return _dp;
  }
  
  
  /**
   * Fields are package-private, so classes in this package can read and change them without the
   * setters.
   */
  CourseMembership.Role _role = null;
  boolean _isRead = false;
  boolean _isWrite = false;
  boolean _isDelete = false;
  boolean _isManage = false;
}
