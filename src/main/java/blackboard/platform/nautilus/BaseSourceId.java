package blackboard.platform.nautilus;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.nautilus.service.DiscoveryManager;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.util.ReflectionUtil;
import blackboard.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generic base implementation of the SourceId key. This is a composite ID
 * composed of multiple data elements delimited by a | character.
 *
 * For a gradable item the format is:
 *
 * pk1 | data_type | secondary_source_type | gradebook category pk1 | calculated_ind
 *
 * Implementers can subclass this and add custom elements to the _sourceId in the subclass constructors as needed.
 *
 */
public class BaseSourceId
{

  /**
   * Builds the source id from the id and data type of the given source, and the parent id string
   * from the id and data type of the given parent.
   */
  public BaseSourceId(Id parentId, Id sourceId, String sourceType)
  {
    // The parent id is not validated; an invalid parent leaves the parent string null through
    // getIdAndDataType.
    if(!Id.isValidPkId(sourceId) || StringUtil.isEmpty(sourceType))
    {
      throw new IllegalArgumentException("Failed to create BaseSourceId due to invalid input parameters.");
    }

    setParentIdString(parentId);
    _sourceIdString = getIdAndDataType(sourceId);
    _sourceType = sourceType;
  }

  /**
   * Builds the parent and source id strings as composite keys which, for the given gradable item,
   * also carry its secondary source type, category id and calculated indicator.
   */
  public BaseSourceId(Id parentId, Id sourceId, String sourceType, GradableItem gradableItem)
  {
    if(!Id.isValidPkId(sourceId) || StringUtil.isEmpty(sourceType))
    {
      throw new IllegalArgumentException("Failed to create BaseSourceId due to invalid input parameters.");
    }

    // An invalid parent leaves _parentIdString null and is not an error; only the source id is
    // required.
    if (Id.isValidPkId(parentId))
    {
      // Grade data is appended only when the id equals the gradable item's id, so the parent gets
      // it and an attempt source gets only "pk1|dataType".
      _parentIdString = getCompositeIdAndGradeData(parentId, gradableItem);
    }

    if (Id.isValidPkId(sourceId))
    {
      _sourceIdString = getCompositeIdAndGradeData(sourceId, gradableItem);
    }

    _sourceType = sourceType;
  }

  public BaseSourceId(String parentId, String sourceId, String sourceType)
  {
    // Neither string is checked for format. It is stored as given and parsed later by
    // getPk1ExternalString.
    if(StringUtil.isEmpty(sourceId) || StringUtil.isEmpty(sourceType))
    {
      throw new IllegalArgumentException("Failed to create BaseSourceId due to invalid input parameters.");
    }

    setParentIdString(parentId);
    _sourceIdString = sourceId;
    _sourceType = sourceType;
  }
  public BaseSourceId(Id parentId, Id sourceId, String sourceType, Id contentId)
  {
    this(parentId, sourceId, sourceType);
    setContentId(contentId);
  }
  public BaseSourceId(String parentId, String sourceId, String sourceType, Id contentId)
  {
    this(parentId, sourceId, sourceType);
    setContentId(contentId);
  }

  public String getSourceType()
  {
    return _sourceType;
  }

  /**
   * @return the _sourceId, usually the PK1 or a task or attempt
   */
  public String getSourceIdString()
  {
    return _sourceIdString;
  }

  public String getParentIdString()
  {
    return _parentIdString;
  }

  public void setParentIdString(Id parentId)
  {
    _parentIdString = getIdAndDataType(parentId);
  }

  public void setParentIdString(String parentId)
  {
    _parentIdString = parentId;
  }

  /**
   * @return Id of the content object associated with this notification
   */
  public Id getContentId()
  {
    return _contentId;
  }

  /**
   * @param id the Id of the content object for this notification
   */
  public void setContentId(Id id)
  {
    _contentId = id;
  }

  public static String getIdAndDataType(Id id)
  {
    String idString = null;

    if (Id.isValidPkId(id))
    {
      // Example: an id whose external string is "_42_1" gives "_42_1|" followed by the data type
      // name. An invalid id yields null.
      idString = getIdAndDataType(id.toExternalString(), id.getDataType());
    }

    return idString;
  }

  public static String getIdAndDataType(String idExternalString, DataType dataType)
  {
    return idExternalString + SEPARATOR + dataType;
  }

  public static String getIdAndDataType(String idExternalString, String dataType)
  {
    return idExternalString + SEPARATOR + dataType;
  }

  public static String getPk1ExternalString(String delimitedId)
  {
    String pk1ExternalString = "";

    if (StringUtil.notEmpty(delimitedId))
    {
      // "> 0" means a string that starts with "|" is not split and is returned whole.
      if (delimitedId.indexOf(SEPARATOR) > 0)
      {
        pk1ExternalString = delimitedId.substring(0, delimitedId.indexOf(SEPARATOR));
      }
      else
      {
        // A string of bare digits, like "42", is turned into external form by Id.stringToString.
        // Anything else is returned unchanged.
        Matcher m = NUMBERS_ONLY_PATTERN.matcher(delimitedId);

        if (m.matches())
        {
          pk1ExternalString = Id.stringToString(delimitedId);
        }
        else
        {
          pk1ExternalString = delimitedId;
        }
      }
    }

    return pk1ExternalString;
  }

  /**
   * Builds the composite id string for the given id. If the id is the id of the given
   * gradable item, the secondary source type, category id and calculated indicator of
   * the gradable item are appended.
   *
   * @param id the id to build the string for
   * @param gradableItem the gradable item, may be null
   * @return the composite id string
   */
  public static String getCompositeIdAndGradeData(Id id, GradableItem gradableItem)
  {
    String result = null;

    if (!Id.isValidPkId(id))
    {
      throw new IllegalArgumentException("Failed to create SourceId object due to invalid input sourceId.");
    }

    // start with the source ID as the base
    result = getIdAndDataType(id);

    // Compares the id with the gradable item's id, so the same call is safe for parent and source
    // ids.
    if(gradableItem !=null && id.equals(gradableItem.getId()))
    {
      // populate data such as score provider handle and possibly category id if the sourceId
      // passed to this method is for a GradableItem
      String secondarySourceType = "";
      String calculationType = "";
      String gradebookCategoryId = "";

      if (StringUtil.notEmpty(gradableItem.getScoreProviderHandle()))
      {
        // check for a secondary source type for a score provider
        String sourceTypeForScoreProvider = getSourceTypeForScoreProvider(gradableItem);

        if (StringUtil.notEmpty(sourceTypeForScoreProvider))
        {
          secondarySourceType = sourceTypeForScoreProvider;
        }
      }

      if (Id.isValidPkId(gradableItem.getCategoryId()))
      {
        gradebookCategoryId = gradableItem.getCategoryId().toExternalString();
      }

      // get data for calculated ind
      calculationType = gradableItem.getCalculatedInd().name();

      result = buildDelimitedString(result, secondarySourceType, gradebookCategoryId, calculationType);
    }

    return result;
  }

  /**
   * Appends the grade data to the id string when any of it differs from the defaults.
   *
   * @param parentSourceDataId the id and data type string to start with
   * @param secondarySourceType source type found for the score provider of the gradable item
   * @param gradebookCategoryId category id of the gradebook column
   * @param calculationType gradebook calculation indicator
   *
   * @return the external string for this item.
   */
  private static String buildDelimitedString(String parentSourceDataId,
      String secondarySourceType, String gradebookCategoryId,
      String calculationType)
  {
    String result = parentSourceDataId;

    // The default key stays "pk1|dataType". Example: no score provider source type, no category
    // and NON_CALCULATED adds nothing, while category "_7_1" gives
    // "pk1|dataType||_7_1|NON_CALCULATED".
    if (StringUtil.notEmpty(parentSourceDataId) &&
       (StringUtil.notEmpty(secondarySourceType) ||
       (StringUtil.notEmpty(gradebookCategoryId)) ||
       !StringUtil.isEqual(calculationType, GradableItem.CalculationType.NON_CALCULATED.name())))
    {
      StringBuilder builder = new StringBuilder();
      builder.append(parentSourceDataId);
      builder.append(SEPARATOR);
      // Empty fields are still written, so the field positions stay fixed for getParsedSourceData.
      builder.append(secondarySourceType);
      builder.append(SEPARATOR);
      builder.append(gradebookCategoryId);
      builder.append(SEPARATOR);
      builder.append(calculationType);

      result = builder.toString();
    }

    return result;
  }

  /**
   * Looks up the source type registered for the score provider of the gradable item.
   *
   * @param gradableItem the gradable item
   * @return the source type, or an empty string if none is found
   */
  private static String getSourceTypeForScoreProvider(GradableItem gradableItem)
  {
    String sourceType = "";

    if (StringUtil.notEmpty(gradableItem.getScoreProviderHandle()))
    {
      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();

      String sourceTypeFound = discoveryManager.getSourceTypeForScoreProvider(gradableItem);

      if (StringUtil.notEmpty(sourceTypeFound))
      {
        sourceType = sourceTypeFound;
      }
    }

    return sourceType;
  }

  /**
   *
   * @param sourceId The source ID of a BaseSourceId subclass
   *
   * @return a SourceData object that contains each delimited piece of sourceId broken out into
   * the appropriate attributes.
   */
  public static SourceData getParsedSourceData(String sourceId)
  {
    SourceData sourceData = null;

    if (StringUtil.notEmpty(sourceId))
    {
      sourceData = new SourceData();

      String pk1ExternalString = "";

      // A separator at index 0 falls to the bare pk1 branch, same as in getPk1ExternalString.
      if (sourceId.indexOf(SEPARATOR) > 0)
      {
        String[] values = sourceId.split(REGEX_SEPARATOR);

        if (values.length > 0)
        {
          try
          {
            for (int i = 0; i < values.length; ++i)
            {
              // Fields are filled by position from SourceData.FIELD_NAMES. If there are more parts
              // than names, the index throws ArrayIndexOutOfBoundsException, which is not caught
              // here.
              ReflectionUtil.setFieldValue(SourceData.FIELD_NAMES[i], sourceData, values[i]);
            }
          }
          catch (NoSuchFieldException | IllegalAccessException e)
          {
            throw new RuntimeException("Failed to parse NotificationItem sourceId.", e);
          }
        }
      }
      else
      {
        Matcher m = NUMBERS_ONLY_PATTERN.matcher(sourceId);

        if (m.matches())
        {
          pk1ExternalString = Id.stringToString(sourceId);
        }
        else
        {
          pk1ExternalString = sourceId;
        }

        sourceData.setSourcePk1(pk1ExternalString);
      }
    }

    // Null for an empty or null input; callers must check for it.
    return sourceData;
  }

  public String getSourcePk1ExternalString()
  {
    return getPk1ExternalString(_sourceIdString);
  }

  public String getParentPk1ExternalString()
  {
    return getPk1ExternalString(_parentIdString);
  }

  /**
   * Determines if the source ID contained in this object is of the appropriate data type.
   *
   * @param dataType the data type to test for
   * @return true if the source id string ends with the data type string.
   */
  public boolean isSourceIdOfDataType(DataType dataType)
  {
    boolean isOfDataType = false;

    if (null != dataType)
    {
      if (StringUtil.notEmpty(_sourceIdString))
      {
        // A suffix test. It works because the data type is the last part of the plain
        // "pk1|dataType" form. A composite gradable item key ends with the calculated indicator
        // and does not match.
        isOfDataType = _sourceIdString.endsWith(dataType.toString());
      }
    }

    return isOfDataType;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Uses the same four fields as equals, so the hashCode and equals contract holds.
    result = prime * result + ((_contentId == null) ? 0 : _contentId.hashCode());
    result = prime * result + ((_parentIdString == null) ? 0 : _parentIdString.hashCode());
    result = prime * result + ((_sourceIdString == null) ? 0 : _sourceIdString.hashCode());
    result = prime * result + ((_sourceType == null) ? 0 : _sourceType.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    // Exact class match, so two subclasses with the same fields are never equal.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    BaseSourceId other = (BaseSourceId)obj;
    if (_contentId == null)
    {
      if (other._contentId != null)
      {
        return false;
      }
    }
    else if (!_contentId.equals(other._contentId))
    {
      return false;
    }
    if (_parentIdString == null)
    {
      if (other._parentIdString != null)
      {
        return false;
      }
    }
    else if (!_parentIdString.equals(other._parentIdString))
    {
      return false;
    }
    if (_sourceIdString == null)
    {
      if (other._sourceIdString != null)
      {
        return false;
      }
    }
    else if (!_sourceIdString.equals(other._sourceIdString))
    {
      return false;
    }
    if (_sourceType == null)
    {
      if (other._sourceType != null)
      {
        return false;
      }
    }
    else if (!_sourceType.equals(other._sourceType))
    {
      return false;
    }
    return true;
  }

  protected String _parentIdString = null;
  protected String _sourceIdString = null;
  protected String _sourceType     = null;
  protected Id     _contentId      = null;

  public final static String SEPARATOR       = "|";

  /**
   * Escaped because split takes a regex, and an unescaped "|" would split between every character.
   */
  private final static String REGEX_SEPARATOR = "\\" + SEPARATOR;
  private static final Pattern NUMBERS_ONLY_PATTERN = Pattern.compile("^\\d+$");
}
