package blackboard.data.content;

import blackboard.base.BbEnum;
import blackboard.base.BbList;
import blackboard.data.BbFile;
import blackboard.data.ValidationException;
import blackboard.data.registry.Registry;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.service.ValidatorFactory;

import java.io.File;

/**
 * ContentFile data object. This class is OneToMany with ChildFile and ManyToOne with parent (Registry).
 * <p>
 * This data object serves as both the container for the metadata associated with a file that is
 * attached to a piece of {@link Content} and, as the type indicates, the content itself. Part of
 * this object is renditions of the content in different formats, known as child files.
 */
@PublicAPI
public class ContentFile extends AbstractContentFile
{
  /** The basic persistence information for this class. */
  private static final long serialVersionUID = 7019253564984349123L;
  public static final DataType DATA_TYPE = new DataType(ContentFile.class);

  public ContentFile()
  {
     super();

    // The super constructor already stores UNSET_ID here; repeating it leaves the value unchanged.
    _bbAttributes.setId(ContentFileDef.CONTENT_ID, Id.UNSET_ID);
    // Registry and child files are declared without a value, so both getters return null until
    // set.
    _bbAttributes.setObject(ContentFileDef.REGISTRY);
    _bbAttributes.setObject(ContentFileDef.CHILD_FILES);
  }
  
  public ContentFile(BbFile bbFile) {
    this();
    // The name comes from the BbFile path, not just its last segment.
    setName(bbFile.getPath());
    setSize(bbFile.getSize());
  }
  
  public ContentFile(File file) {
    this();
    // Checked before any field is set, so a missing file leaves no half-filled object for the
    // caller.
    if (!file.exists()) {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new IllegalArgumentException(bundle.getString("common.error.file.does.not.exist"));
    }
    
    // Only the last path segment is kept as the name; file.length() gives the size in bytes.
    setName(file.getName());
    setSize(file.length());
  }
  

  public Action getAction()
  {
    return (Action)_bbAttributes.getBbEnum(ContentFileDef.ACTION);
  }
  
  public void setAction(Action action)
  {
    _bbAttributes.setBbEnum(ContentFileDef.ACTION, action);
  }

  /*****
   *
   * ContentId is the id of the Content associated with this file. This will
   * be null for a new file. This same Id will be in the ContentId for the 
   * registry
   */
  public Id getContentId()
  {
    return _bbAttributes.getId(ContentFileDef.CONTENT_ID);
  }

  /*****
   *
   * ContentId is the id of the Content associated with this file. This will
   * be null for a new file. This same Id will be in the ContentId for the 
   * registry
   */
  public void setContentId(Id iContentId)
  {
    _bbAttributes.setId(ContentFileDef.CONTENT_ID, iContentId);
  }
  
  /**
   * Get the associated Registry record for this file
   * @return Registry record for this file. This will be null for a new file.
   */
  public Registry getRegistry() {
    return (Registry)_bbAttributes.getObject(ContentFileDef.REGISTRY);
  }
  
  /**
   * Set the associated Registry record for this file
   * @param reg The registry record to use
   */
  public void setRegistry(Registry reg) {
    _bbAttributes.setObject(ContentFileDef.REGISTRY, reg);
  }
  
  /**
   * Retrieve the child files.
   * @return child files
   */
  public BbList<ChildFile> getChildFiles() {
    return (BbList<ChildFile>) _bbAttributes.getObject(ContentFileDef.CHILD_FILES);
  }
  
  /**
   * Set the child files
   * @param files child files to set
   */
  public void setChildFiles(BbList<ChildFile> files) {
    _bbAttributes.setObject(ContentFileDef.CHILD_FILES, files);
  }

  /**
   * Add a child file to the file
   * @param file Child File
   */
  public void addChildFile(ChildFile file) {
    // Uses this file's current id; if this file has no id yet, the child is given that unset
    // value.
    file.setParentId(getId());
    
    BbList<ChildFile> files = getChildFiles();
    
    // The child list starts null, so it is created on the first add and stored back before use.
    if(files == null) {
      files = new BbList<ChildFile>();
      setChildFiles(files);
    }
    
    files.add(file);
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }


  /* (non-Javadoc)
   * @see blackboard.data.BbObject#validate()
   */
  @Override
  public void validate()
    throws ValidationException
  {
    ValidationException ve = new ValidationException();
    ConstraintViolation[] violations = ValidatorFactory.getInstance().validate(this);
    // Violations are grouped under the key "maxlength", matching the @Length limits of 500 on name
    // and 255 on link name.
    ve.addConstraintViolations("maxlength", violations, getDataValidationBundle());
    // Throws only when some violation was recorded; with none, validation passes quietly.
    if (ve.getWarnings().size() > 0) {
      throw ve;
    }
  }
  
  private BbResourceBundle getDataValidationBundle()
  {
    return BundleManagerFactory.getInstance().getBundle("data_validation");
  }
  
  /**
   * Content file actions
   */
  public static final class Action extends BbEnum
  {
    /**
     * Broken image
     */
    public static final Action BROKEN_IMAGE = new Action("BROKEN_IMAGE");
    /**
     * Embed in page
     */
    public static final Action EMBED = new Action("EMBED");
    /**
     * Create a link to file
     */
    public static final Action LINK = new Action("LINK");
    /**
     * This content is a package.
     */
    public static final Action PACKAGE = new Action("PACKAGE");
    /**
     * Default value
     */
    public static final Action DEFAULT = (Action)defineDefault(LINK);

    /**
     * Constructor
     *
     * @param enumFieldName
     */
    private Action(String enumFieldName)
    {
      super(enumFieldName);
    }

    /**
     * Provides list of enum values for this class
     *
     * @return Array of enum values
     */
    public static Action[] getValues()
    {
      return (Action[])BbEnum.getValues(Action.class);
    }

    public static Action fromExternalString(String externalString)
      throws IllegalArgumentException
    {
      return (Action)BbEnum.fromExternalString(externalString, Action.class);
    }
    
    public static Action fromFieldName(String fieldName)
    {
      return (Action)BbEnum.fromFieldName(fieldName, Action.class);
    }
    
 }
}
