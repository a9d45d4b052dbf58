package blackboard.platform.alignments;

import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.util.StringUtil;

/**
 * An external reference id is a globally unique identifier to a learning object relative to a course. Consisting of a
 * course id, a content type and a reference id, each learning object is uniquely identifiable by the context.
 * <p/>
 * This means that when creating an instance of this object, it should be noted that the reference id is only unique to
 * the course it exists within, NOT the learning management system.
 */
public class ExternalRefId extends Id
{
  private static final long serialVersionUID = -6928548997272502304L;

  private static final String REF_TOKEN = "_ref";
  /**
   * The course the referenced object resides in.
   */
  private final Id _courseId;

  /**
   * The reference id that uniquely identifies this object.
   */
  private final String _refId;

  /**
   * @return the refId
   */
  public String getRefId()
  {
    return _refId;
  }

  /**
   * @return the courseId
   */
  public Id getCourseId()
  {
    return _courseId;
  }

  /**
   * Creates a {@link blackboard.persist.Id} that can be used to globally identify a learning object via a reference id
   * and a content type.
   *
   *
   * @param courseId
   *          the id of the course the resourceId resides in.
   * @param refId
   *          The id that uniquely identifies the resourceId only from within its own course.
   * @param dt
   *          the type of resourceId
   */
  public ExternalRefId(Id courseId, String refId, DataType dt)
  {
    super(dt);
    _refId = refId;
    _courseId = courseId;
  }

  /**
   * Creates a {@link blackboard.persist.Id} that can be used to globally identify a learning object via a reference id
   * and a content type.
   *
   *
   * @param coursePk1
   *          the pk1 of the course the resourceId resides in.
   * @param refId
   *          The id that uniquely identifies the resourceId only from within its own course.
   * @param dataType
   *          the type of resourceId the resourceId refers to.
   * @throws PersistenceException
   *           if the coursePk1 is invalid or doesn't exist.
   */
  public ExternalRefId(int coursePk1, String refId, String dataType) throws PersistenceException
  {
    this(Id.generateId(Course.DATA_TYPE, coursePk1), refId, new DataType(dataType));
  }

  @Override
  public int compareTo(Id obj) throws ClassCastException
  {
    // Throws ClassCastException when compared with a plain Id, as the signature declares.
    ExternalRefId anId = (ExternalRefId) obj;

    // Ordering is by course first, then by data type name, then by ref id, which matches the three
    // fields used by equals.
    if (!_courseId.equals(anId.getCourseId()))
    {
      return _courseId.compareTo(anId.getCourseId());
    }
    else if (!this.getDataType().equals(anId.getDataType()))
    {
      return this.getDataType().getName().compareTo(anId.getDataType().getName());
    }

    return this.getRefId().compareTo(anId.getRefId());
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj != null && obj instanceof ExternalRefId)
    {
      ExternalRefId anId = (ExternalRefId) obj;
      return anId.getCourseId().equals(this.getCourseId()) && anId.getRefId().equals(this.getRefId()) &&
          anId.getDataType().equals(this.getDataType());


    }

    return false;
  }

  /**
   * Hashing only the ref id agrees with equals, since equal ids share a ref id; ids in different
   * courses with the same ref collide.
   */
  @Override
  public int hashCode()
  {
    return this.getRefId().hashCode();
  }

  @Override
  public boolean isSet()
  {
    // Set only when the course pk is valid, the ref id is non-empty and a data type exists.
    return Id.isValidPkId(_courseId) && StringUtil.notEmpty(_refId) && null != this.getDataType();
  }

  /**
   * Returns the external string of the course id, followed by the <code>;</code> delimiter, the reference token and
   * the reference id.
   */
  @Override
  public String toExternalString()
  {
    // Gives "<course>;_ref<refId>", for example "_12_1;_ref42"; it has no data type, so toId
    // cannot parse this form back.
    return getCourseId().toExternalString() + ";" + REF_TOKEN + getRefId();
  }

  public static ExternalRefId toId(String externalRefIdStr)
  {
    // toId expects three parts, "<dataType>;<coursePk>;_ref<refId>", for example
    // "content;_5_1;_ref9".
    String[] tokens = externalRefIdStr.split(";");

    // The third token has to begin with the ref token; otherwise the string is rejected before any
    // parsing.
    if (tokens.length != 3 || !tokens[2].startsWith(REF_TOKEN))
    {
      throw new IllegalArgumentException("Invalid ExternalRefId string provided [" + externalRefIdStr + "].");
    }

    try
    {
      Id courseId = Id.generateId(Course.DATA_TYPE, tokens[1]);
      // Strips the "_ref" prefix, so "_ref9" gives the ref id "9".
      return new ExternalRefId(courseId, tokens[2].substring(REF_TOKEN.length()), new DataType(tokens[0]));
    }
    catch (PersistenceException e)
    {
      // Persistence failures while building the course id are rethrown as
      // IllegalArgumentException, so callers handle a single exception type.
      throw new IllegalArgumentException("Invalid ExternalRefId string provided [" + externalRefIdStr + "].");
    }
  }

  public static boolean isExternalRefId(String externalRefIdStr)
  {
    // Only a substring test; it does not check that toId would accept the string.
    return externalRefIdStr.contains(REF_TOKEN);
  }

  @Override
  public String toString()
  {
    return "ExternalRefId{" + "courseId=" + _courseId.toExternalString() + ", dataType=" + getDataType() + ", refId=" + _refId + ", container=" + getContainer() + '}';
  }

  /**
   * A container doesn't need to be specified, therefore this is a no op.
   */
  @Override
  public void setContainer()
  {
  }
}
