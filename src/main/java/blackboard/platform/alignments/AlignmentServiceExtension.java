package blackboard.platform.alignments;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.plugin.ContentHandler;

import java.util.List;

/**
 * Part of the alignments service that will be customised per content handler.
 */
public interface AlignmentServiceExtension
{

  /**
   * The content types that this extension supports.
   *
   * @return a list of types.
   */
  List<DataType> getSupportedDataTypes();

  /**
   * Calling this will determine whether or not this extension can support a given gbi.
   *
   * @param gbi
   *          the gradable resourceId to check.
   * @return true if the extension can determine a reference id for the gradable resourceId otherwise false.
   */
  boolean canSupport(GradableItem gbi);

  /**
   * Calling this will determine whether or not this extension can support a given resource.
   *
   * @param resourceId
   *          the content reference to check.
   * @return true if the extension can determine a reference id for the gradable resourceId otherwise false.
   */
  boolean canSupport(ContentHandler ch, Id resourceId);

  /**
   * Given an instance of a gradable item this method will return a <strong>globally</strong> unique identifier for
   * that item.
   *
   * This identifier will be of the format courseId;contentType;externalRefId.
   *
   * @param gbi
   *          the gradable resourceId to make a globally unique identifier for.
   * @return a globally unique identifier for the specified gradable resourceId.
   */
  ExternalRefId toRefId(GradableItem gbi);

  /**
   * Builds the {@link ExternalRefId} for the resourceId specified.
   *
   * @param resourceId
   *          the resourceId to build the {@link ExternalRefId} for.
   * @return the {@link ExternalRefId} for the resourceId specified.
   */
  ExternalRefId toRefId(ContentHandler ch, Id resourceId);

  /**
   * Given an external reference id, this function gets the name of the handler for that content.
   *
   * @param refId
   *          a globally unique identifier to a learning object.
   * @return a string that can be safely displayed in the UI that specifies the name of the React aligned learning
   *         object.
   */
  String getName(ExternalRefId refId);

  /**
   * Given a globally unique identifier, this method will return a more detailed description that can be displayed in
   * the aligned learning object window
   *
   * @param refId
   *          a globally unique identifier to a learning object.
   * @return a description of the aligned learning object that can be displayed in a UI window.
   */
  String getDescription(ExternalRefId refId);

  /**
   * Given a globally unique identifier to a React aligned learning object, this returns the gradable resourceId id
   * associated with that item. This method should check the validity of the globally unique identifier and return an
   * item if found.
   *
   * @param refId
   *          a external reference id to look up an gradable resourceId id for.
   * @return if valid, the gradable resourceId id associated with the resourceId, otherwise null.
   */
  Id getGradableItemId(ExternalRefId refId);

  /**
   * Calling this will determine whether or not the specified globally unique identifier references a valid learning
   * object (i.e. does the learning object exist within the given context).
   *
   * @param refId
   *          the unique reference id to check.
   * @return true if the learning object exists otherwise false.
   */
  boolean isValid(ExternalRefId refId);

  /**
   * Webservices accepts a more well understood(it does not say resourcedata) for the alignment service and considers
   * this a constant. This method takes a datatype (regardless if this extension supports it or not) as a paramater and
   * will translate this dataType into its counterpart that webservices understands.
   * <p/>
   * This may also be used as a means to filter out specific types, which in most cases don't have an appropriate
   * webservices resourceId.
   * <p/>
   * Returning null means: not supported.
   *
   * @param contentType
   *          the content type to translate
   * @return null if translation isn't supported otherwise the translated resourcetype.
   *
   */
  String translateContentType(DataType contentType);
}
