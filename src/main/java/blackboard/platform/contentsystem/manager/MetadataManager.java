package blackboard.platform.contentsystem.manager;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.contentsystem.data.IMetadataPickerAttributeValues;
import blackboard.platform.contentsystem.data.IMetadataPickerUserPreference;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface MetadataManager
{
  /**
   * Format string whose single %s is the CSS class of the wrapping div.
   */
  static final String METADATA_LINE_HEADER = "<div class='%s'>";
  /**
   * Format string: the first %s is the attribute label, the second its value.
   */
  static final String METADATA_LINE_TEMPLATE = "<p><span>%s:</span>%s</p>";

  /**
   * Marshall the userId and IMetadataPickerUserPreference into a generic Element object.
   * 
   * @param userId The user id.
   * @param document An instance of W3C Document.
   * @return An Element object representing the XML document.
   */
  public org.w3c.dom.Element marshallPickerUserPreferenceElement(Id userId, Document document);

  /**
   * Marshall the userId and IMetadataPickerAttributeValues into a generic Element object.
   * 
   * @param userId The user id.
   * @param document An instance of W3C Document.
   * @return An Element object representing the XML document.
   */
  public org.w3c.dom.Element marshallPickerAttributeValuesElement(Id userId, Document document);

  /**
   * Unmarshall the DOM Element into an IMetadataPickerUserPreference object.
   * 
   * @param inElement An instance of an Element object returned by marshallPickerUserPreferenceElement.
   * @return Object An instance of IMetadataPickerUserPreference
   */
  public Object unmarshallPickerUserPreferenceElement(org.w3c.dom.Element inElement);

  /**
   * Unmarshall the DOM Element into IMetadataPickerAttributeValues objects.
   * 
   * @param inElement An instance of an Element object returned by marshallPickerAttributeValuesElement.
   * @return A list of IMetadataPickerAttributeValues instances
   */
  public List<Object> unmarshallPickerAttributeValuesElement(org.w3c.dom.Element inElement);

  /**
   * Save all metadata attributes of associated with the specified document.
   * 
   * @param inCollection The metadata attributes and their values
   * @param inDocument
   * @exception PersisteneException
   */
  public void saveMetadata(Properties inCollection, String inDocument) throws PersistenceException;

  /**
   * Save all metadata and user preference attributes.
   * 
   * @param inUserPref An instance of IMetadataPickerUserPreference
   * @param inAttValues The metadata attribute values
   * @param inUserId The user id
   * @exception PersisteneException
   */
  public void saveMetadataAndUserPreferences(IMetadataPickerUserPreference inUserPref,
      List<IMetadataPickerAttributeValues> inAttValues, Id inUserId) throws PersistenceException;

  /**
   * Returns the metadata attributes of associated with the specified document in raw HTML format.
   * 
   * @param inDocId
   * @param inType
   * @param inArea
   * @return
   */

  public String displayMetadata(Id inDocId, String inType, ContentArea inArea);

  /**
   * Save all metadata attributes of associated with the specified document.
   * 
   * @param inUrl
   * @param inUserId
   * @param inSchema
   * @param inName
   * @param inArea
   * @exception PersisteneException
   */
  public void saveMetadataAndUserPreferences(String inUrl, Id inUserId, String inSchema, String inName,
      ContentArea inArea) throws PersistenceException;

  /**
   * Save all metadata attributes of associated with the specified document.
   * 
   * @param inAttrs The metadata attributes and their values
   * @param inUserId
   * @param inUrl
   * @param inSchema
   * @param inArea
   * @exception PersisteneException
   */
  public void saveMetadataAndUserPreferences(Map<String, String> inAttrs, Id inUserId, String inUrl,
      String inSchema, ContentArea inArea) throws PersistenceException;

  /**
   * Returns the built-in attributes file as string
   * 
   * @param inContentUrl
   * @return
   */
  public String getMetadataAttributesContent(String inContentUrl) throws Exception;

  /**
   * Renders the NEW UI elements for metadata
   * 
   * @param inMetadata
   * @param inNode
   * @return
   * @throws Exception
   */
  public StringBuilder renderStatic(Map<String, String> inMetadata, String inNode) throws Exception;

  /**
   * Rendering the DYNAMIC picker elements
   * 
   * @param inNode
   * @param inMetadata
   * @param inAttributes
   * @return
   * @throws Exception
   */
  public StringBuilder renderDynamic(String inNode, Map<String, String> inMetadata, String inAttributes)
      throws Exception;

  /**
   * Returns a String representation of what the metadata picker will return as a value
   * 
   * @param inNode
   * @param inMetadata
   * @param inAttributes
   * @return
   * @throws Exception
   */
  public StringBuilder getMetadataPickerArtifactValue(String inNode, Map<String, String> inMetadata, String inAttributes)
      throws Exception;

  /**
   * Takes the caller's Connection so the removal can run inside the caller's transaction.
   */
  public void removeSOGAlignmentAttributes(List<Id> inSuccessfulContentIds, Connection inConnection)
      throws PersistenceException;

  /**
   * The location identifies the orphaned course resource whose property is set.
   */
  public void setOrphanedCourseByLocationProperty(String inLocation);

  public void setOrphanedOrgByLocationProperty(String inLocation);

  /**
   * Takes the calling Content object and propagates its Course Object
   * attribute state up through content parent ancestors.
   * 
   * @param inContent Content with alignment-related attributes
   * @param inParentId target parent of the move
   */
  public void propagateCourseObjectAlignments(Content inContent, String inParentId)
      throws PersistenceException;

  /**
   * Each constant is stored as the code at the same position: COURSECONTENT as CC, DISCUSSIONBOARD
   * as DB, PORTFOLIOS as PF. Reordering either list changes the stored values.
   */
  @EnumValueMapping(values = { "CC", "DB", "PF" })
  public enum ContentArea {
    COURSECONTENT, DISCUSSIONBOARD, PORTFOLIOS;

    // Returns the constant name, not the stored two-letter code.
    public String getName() {
      return name();
    }
  };
}
