package blackboard.data.content;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * Content field definitions.
 */
@PublicAPI
public interface ContentDef extends BbObjectDef
{
  /**
   * Is the content available. (Type: boolean)
   */
  public static final String IS_AVAILABLE = "IsAvailable";
  /**
   * Availability start date, may be null. (Type: datetime)
   */
  public static final String START_DATE = "StartDate";
  /**
   * Availability end date, may be null. (Type: datetime)
   */
  public static final String END_DATE = "EndDate";
  /**
   * All Users. (default guest unavailable) (Type: boolean)
   */
  public static final String ALLOW_GUESTS = "AllowGuests";
  /**
   * Observer users. (Type: boolean)
   */
  public static final String ALLOW_OBSERVERS = "AllowObservers";
  /**
   * The IMS resource ref. (Type: string)
   */
  public static final String LINK_REF = "LinkRef";
  /**
   * These keys keep their string values because the values are what gets stored; renaming a value
   * changes the attribute key.
   */
  public static final String IS_SEQUENTIAL = "IsSequential";
  public static final String LAUNCH_IN_NEW_WINDOW = "LaunchInNewWindow";

  public static final String EXTENDED_DATA = "ExtendedData";
  public static final String CUSTOM = "Custom";
  /**
   * Parent that this content belongs to. (Type: id)
   */
  public static final String PARENT_ID = "ParentId";
  /**
   * Course that this content belongs to. (Type: id)
   */
  public static final String COURSE_ID = "CourseId";
  /**
   * The title of this content as it should be displayed. (Type: string)
   */
  public static final String TITLE = "Title";
  /**
   * Is the title described ... ? (Type: boolean)
   */
  public static final String IS_DESCRIBED = "IsDescribed";
  /**
   * The description of this content as it should be displayed. (Type: string)
   */
  public static final String DESCRIPTION = "Description";
  /**
   * Format of the body of Description(plain, html,unknown) (Type:enum)
   */
  public static final String TEXT_FORMAT = "TextFormat";
  /**
   * Get the color for this content title
   */
  public static final String TITLE_COLOR = "TitleColor";
  /**
   * Folder's display type. (Type: string)
   */
  public static final String FOLDER_TYPE = "FolderType";
  /**
   * The position place in the parent container (0..n). (Type: int)
   */
  public static final String POSITION = "Position";
  /**
   * returns how this content should display ex LINK, EMBED, INLINE, FOLDER, NONE.
   */
  public static final String RENDER_TYPE = "RenderType";
  /**
   *  Content Status (Draft, Visible, Hidden)
   */
  public static final String STATUS = "ContentStatus";
  /**
   * Attribute key; the string must stay as it is to match stored attributes.
   */
  public static final String DATA_VERSION = "DataVersion";
  public static final String IS_GROUP_CONTENT = "IsGroupContent";
  /**
   * Whether the content is tracked by the course. (Type: boolean)
   */
  public static final String IS_TRACKED = "IsTracked";
  public static final String URL = "Url";
  public static final String CONTENT_HANDLER = "ContentHandler";
  public static final String OFFLINE_PATH = "OfflinePath";
  public static final String OFFLINE_NAME = "OfflineName";
  public static final String IS_FROM_CARTRIDGE = "IsFromCartridge";
  /**
   * The key string is "Folder", not "IsFolder"; code reads it only through this constant.
   */
  public static final String IS_FOLDER = "Folder";
  public static final String IS_LESSON = "IsLesson";
  public static final String COPY_FROM_ID = "CopyFromId";
  /**
   * The key string drops the "Is" prefix used by the other boolean keys.
   */
  public static final String IS_PARTIALLY_VISIBLE = "PartiallyVisible";
  public static final String URL_HOST = "UrlHost";
  /**
   * Declared "final static" rather than "static final"; the two mean the same.
   */
  public final static String METADATA = "Metadata";
  public static final String VIEW_MODE = "ViewMode";
  public static final String IS_SAMPLE_CONTENT = "IsSampleContent";
  /** MainData refers to the Xml String. See BbXmlObject for details. */
  public static final String MAIN_DATA = "MainData";
  /** The folder visibility, see {@link Content.Visibility} class for details. */
  public static final String VISIBILITY = "Visibility";
  /**
   * Attribute key that marks content as reviewable.
   */
  public static final String IS_REVIEWABLE = "IsReviewable";

}
