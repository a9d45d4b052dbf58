package blackboard.data;

import blackboard.base.BbEnum;

/**
 * Represents a hyperlink to a file stored in a BbFile object.
 * 
 */
public class BbFileLink { 
  /**
   * The enumeration Type contains the link types of a BbFileLink.
   */
  public static final class Type extends BbEnum
  {
    private Type(String enumFieldName) 
    { 
      super(enumFieldName);
    }
    
    /**
     * The file should be displayed inline.
     */
    public static final Type DISPLAY_INLINE =
      new Type("DISPLAY_INLINE");                   

    /**
     * The file should be linked and opened in the same window.
     */
    public static final Type LINK_IN_SAME_WINDOW =
      new Type("LINK_IN_SAME_WINDOW");

    /**
     * The file should be linked and opened in a new window.
     */
    public static final Type LINK_IN_NEW_WINDOW =
      new Type("LINK_IN_NEW_WINDOW");
    
    /**
     * The default link type. 
     */
    public static final Type DEFAULT = 
      (Type) defineDefault(LINK_IN_SAME_WINDOW);
    
    /**
     * @return an array of all the file link types.
     */
    public static Type[] getValues()
    {
      return (Type[]) BbEnum.getValues(Type.class);
    }
    
    /**
     * Parses a link type from its external string form.
     * 
     * @param externalString
     *          The external string form of the link type.
     * @return The matching link type.
     * @throws IllegalArgumentException
     *           If the string does not name a link type.
     */
    public static Type fromExternalString(String externalString) 
                                                 throws IllegalArgumentException
    {
      return (Type) BbEnum.fromExternalString(externalString, Type.class);
    }
  };
  
  private String _linkName = null;
  private BbFile _file = null;
  private Type _type = null;
  
  public BbFileLink()                                
  { 
    _linkName = "";
    // The no-argument constructor starts with a non-null unset file and the default type, so the
    // getters do not return null. The three-argument constructor stores whatever it is given,
    // including null.
    _file = BbFile.UNSET_FILE;
    _type = Type.DEFAULT;
  }
  
  public BbFileLink( BbFile targetFile, String linkName, Type linkType )
  {
    _linkName = linkName;
    _file = targetFile;
    _type = linkType; 
  }
  
  public String getLinkName() 
  { 
    return _linkName; 
  }
  
  public void setLinkName( String linkName ) 
  { 
    _linkName = linkName; 
  }

  /**
   * @return The BbFile this link points to.
   */
  public BbFile getFile() 
  { 
    return _file; 
  }
  
  public void setFile( BbFile file ) 
  { 
    _file = file; 
  }

  public Type getLinkType() 
  { 
    return _type; 
  }
  
  public void setLinkType( Type type ) 
  { 
    _type = type; 
  }

  @Override
  public String toString()
  {
    return "BbFileLink{" +
            "linkName=" + _linkName +
            ", linkType=" + _type +
            ", file=" + _file +
            "}";
  }
}
