package blackboard.platform.gradebook2;

import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.RowVersion;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.impl.GradingSchemeSymbolDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotNull;

import java.util.Collections;
import java.util.List;

/**
 * This object represents a grading schema within an environment.
 */
@Table("gradebook_translator")
public class GradingSchema extends BaseGradingSchema
{
  public static final DataType DATA_TYPE = new DataType(GradingSchema.class);

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  
  @Column("batch_uid")
  private String _batchUid;
  
  @Column(value = "description", multiByte = true)
  private String _description;
  
  /**
   * New instances start at version 1; setVersion and getVersion reject a null version.
   */
  @Column("version")
  private RowVersion _version = new RowVersion(1L);
  
  /**
   * Defaults to true, so a new schema counts as user defined unless set otherwise.
   */
  @Column("user_defined")
  private boolean _userDefined = true;
  
  /**
   * Cached flag indicating whether this grading schema is in use
   */
  private Boolean _inuse = null;
  
  /**
   * Symbols for this schema, only loaded if the schema type is TABULAR
   */
  private List<GradingSchemaSymbol> _symbols = Collections.emptyList();
  
  /**
   * Get the grading schema symbols
   */
  public List<GradingSchemaSymbol> getSymbols()
  {
    return _symbols;
  }
  
  /**
   * Initialize the grading schema symbols from the database
   */
  public void initSymbols()
  {
    // Loads only when no symbols are held yet and the schema is tabular; a non-empty list set by
    // setSymbols is never replaced.
    if (null == _symbols || _symbols.isEmpty()) {
      if(isTabular()) {
        _symbols = GradingSchemeSymbolDAO.get().getSymbolsForSchema(getId());
      }        
    }
  }
  
  /**
   * Set the grading schema symbols
   * @param symbols List of symbols
   */
  public void setSymbols(List<GradingSchemaSymbol> symbols)
  {
    _symbols = symbols;
  }
  
  public GradingSchema() {}

  /**
   * Gets the course identifier.
   * 
   * @return The course identifier.
   */
  @NotNull(message = "grading.schema.validation.course.id.required", bundle = "gradebook2")
  public Id getCourseId() {
    return _courseId;
  }

  /**
   * Sets the course identifier.
   * 
   * @param id The course identifier.
   */
  public void setCourseId(Id id)
  {
    _courseId = id;
  }

  /**
   * Gets the batch UID.
   * 
   * @return the batch UID.
   */
  @Length(max = 256, message = "gradebook.validation.column.batchuid.length")
  public String getBatchUid() {
    return _batchUid;
  }

  /**
   * Sets the batch UID.
   * 
   * @param batchUid the batch UID
   */
  public void setBatchUid(String batchUid)
  {
    _batchUid = batchUid;
  }

  @Override
  public String getLocalizedTitle() 
  {
    // The title is used as the bundle key, with the default behaviour of getStringWithDefault when
    // the key is missing.
    String loc = BundleManagerFactory.getInstance().getBundle("gradebook2").getStringWithDefault(getTitle());
    return loc;
    
  }

  /**
   * Gets the grading schema description.
   * 
   * @return The grading schema description.
   */
  @Length(max = 1000, message = "grading.schema.validation.description.length")
  public String getDescription() {
    return _description;
  }
  
  /**
   * Sets the grading schema description. 
   * 
   * @param description The grading schema description.
   */
  public void setDescription(String description)
  {
    _description = description;
  }
  
  /**
   * Retrieves whether this was created by the user
   * 
   * @return True if this grading scheme was user created; false if system
   * defined.
   */
  public boolean isUserDefined()
  {
    return _userDefined;
  }
  
  /**
   * Sets whether or not this was user defined.
   * 
   * @param ud
   */
  public void setUserDefined(boolean ud)
  {
    _userDefined = ud;
  }

  /**
   * Perform logic to determine whether or not the current grading schema is allowed to be
   * removed.
   * 
   * Note: does not perform permissions checking.
   * 
   * @return True if the grading schema can be deleted, or false if not.
   * @throws PersistenceRuntimeException If there is a problem checking the state of the grading schema.
   * @throws BbSecurityException If there is a problem checking the state of the grading schema.
   */
  public boolean getCanRemove() throws PersistenceRuntimeException, BbSecurityException
  {
    boolean canRemove = true;
    
    // System-defined schemas can be removed only when tabular; any schema in use can never be
    // removed.
    if (!_userDefined && this.getScaleType() != Type.TABULAR) {
      canRemove = false;
    }else if(isInuse()){
      canRemove = false;
    }
    return canRemove;
  }
  
  /**
   * Checks if the grading schema is in use in the course
   * 
   * @return  true if the grading schema is in use.
   * @throws PersistenceRuntimeException
   * @throws BbSecurityException
   */
  public boolean isInuse() throws PersistenceRuntimeException, BbSecurityException 
  {
    // The in-use flag is loaded once by finding this schema among the course's schemas, which are
    // fetched without a security check.
    if (null == _inuse)
    {
      List<GradingSchema> schemas = GradebookManagerFactory.getInstanceWithoutSecurityCheck().getGradingSchemaForCourse(
          _courseId);
      for (GradingSchema schema : schemas)
      {
        if (getId().equals(schema.getId()))
        {
          setInuse(schema.isInuse());
          break;
        }
      }
    }

    // If this schema's id is not among the course's schemas, _inuse stays null and unboxing it
    // throws NullPointerException.
    return _inuse;
  }
  
  /**
   * Sets whether or not this is in use.
   * 
   * @param inUse The in use flag.
   */
  public void setInuse(boolean inUse)
  {
    _inuse = inUse;
  }
  
  /**
   * Gets the grading schema version.
   * 
   * @return The grading schema version.
   */
  public long getVersion()
  {
    if(_version == null)
      throw new IllegalStateException();
    
    return _version.getValue();
  }
  
  /**
   * Sets the grading schema version.
   * 
   * @param version
   */
  public void setVersion(RowVersion version)
  {
    if(version == null)
      throw new IllegalStateException();
    
    _version = version;
  }
  
  /**
   * Determine the proper schema value for this score and points possible
   * @param score The score
   * @param pointsPossible The maximum points possible
   * @return The translated schema value
   */
  public String getSchemaValue(Double score, double pointsPossible)
  {
    // Converts using the symbols currently held; for a tabular schema call initSymbols first, or
    // the list may be empty.
    return getScaleType().getSchemaValue(score, pointsPossible, _symbols);
  }
  
  public String getSchemaValue(Double score, double pointsPossible, BbLocale bbLocale)
  {
    return getScaleType().getSchemaValue(score, pointsPossible, _symbols, bbLocale);
  }
  
  /**
   * Determine the proper score for this schema value and points possible
   * @param schemaValue The schema value
   * @param pointsPossible The maximum points possible
   * @return The translated score
   */
  public Double getScore(String schemaValue, double pointsPossible)
  {
    return getScaleType().getScore(schemaValue, pointsPossible, _symbols);
  }
  
  /**
   * Determine the proper score for this schema value and points possible
   * @param schemaValue The schema value
   * @param pointsPossible The maximum points possible
   * @return The translated score
   */
  public Double getScore(Double schemaValue, double pointsPossible)
  {
    return getScaleType().getScore(schemaValue, pointsPossible, _symbols);
  }
  
  /**
   * Determine the proper schema value for this score and points possible
   * @param score The score
   * @param pointsPossible The maximum points possible
   * @param lookupSymbols The symbols to use for the lookup
   * @return The translated final schema value
   */
  public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> lookupSymbols)
  {
    return getScaleType().getSchemaValue(score, pointsPossible, lookupSymbols);
  }
}
