package blackboard.persist.content.impl;

import blackboard.base.FormattedText;
import blackboard.data.blti.BasicLTIContent;
import blackboard.data.content.BlankPage;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFileRef;
import blackboard.data.content.ContentFolder;
import blackboard.data.content.CourseDocument;
import blackboard.data.content.CourseLink;
import blackboard.data.content.ExternalLink;
import blackboard.data.content.Lesson;
import blackboard.data.content.LessonPlan;
import blackboard.data.content.Media;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.ExtendedDataMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.ContentHandlerInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Content object DB Map
 * 
 * @see DbObjectMap
 */
@SuppressWarnings("rawtypes")
public class ContentDbMap extends DbBbObjectMap
{
  //
  // This class represents the mapping for the Content object.
  // This class encapsulates the logic necessary
  // to describe the mapping of the different ContentHandler's to their
  // respective data classes.
  // 
  public ContentDbMap(Class<Content> objectClass, String strTableName)
  {
    super(objectClass, strTableName);
  }

  /**
   * Create a new Content object from the current query from the ContentHandler id
   */
  @Override
  public Object newObjectInstance(ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    // Use the ContentHandler mapping to get the current ContentHandler.
    Mapping map = getMapping("ContentHandler");
    Mapping isFolderMap = getMapping("Folder");
    String contentHandler = (String)map.unmarshall(null, rst, strTableAlias);
    boolean isFolder = ((Boolean)isFolderMap.unmarshall(null, rst, strTableAlias)).booleanValue();

    Class<? extends Content> objectClass = _handlerMap.get(contentHandler);

    // An external link flagged as a folder is loaded as a folder.
    if (isFolder && ContentHandlerInfo.ExternalLink.getHandle().equals(contentHandler))
    {
      objectClass = ContentFolder.class;
    }

    // Construct a new object instance of the current content item
    try
    {
      Content obj;

      // Create the new object instance.
      if(objectClass != null)
      {
        obj = (Content)objectClass.newInstance();
      }
      else
      {
        obj = _defaultClass.newInstance();
      }

      // Sometimes this column is non-existent because the query is
      // a modified content query.
      try
      {
        // Read by plain column name, not through the table alias, so an aliased query may not find
        // it and leaves visibility unset.
        obj.setVisibility(Content.ContentVisibility.fromDb(rst.getString("visibility")));
      }
      catch (SQLException e)
      {
        // do nothing.
      }

      // Return the new object instance.
      return obj;
    }
    catch (Exception err)
    {
      // Any instantiation failure, such as a class without a public no-argument constructor, is
      // rethrown as a persistence error.
      throw new PersistenceException(err.getMessage(), err);
    }
  }

  //
  // Properties available on object from data source
  //
  // Note: MAP is the full map, MAP_NO_PP is the same but without the
  // unmarshalling post processing, and BASE_MAP has neither the main data
  // nor the extended data columns.
  //
  public static final DbObjectMap MAP;
  public static final DbObjectMap MAP_NO_PP;
  public static final DbObjectMap BASE_MAP;

  static
  {
    //
    // Create the base map.
    //
    BASE_MAP = buildBaseMap();

    //
    // This map doesn't support the ContentHandler post processing.
    //
    MAP_NO_PP = buildBaseMap();
    // Unlike the full map, the main data here lacks the extra flag and no post processing runs, so
    // rows load as stored.
    MAP_NO_PP.addMapping(new ClobMapping("MainData", "main_data", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP_NO_PP.addMapping(new ExtendedDataMapping("ExtendedData", "extended_data", Mapping.Use.INPUT, Mapping.Use.INPUT));

    //
    // Full map that includes everything.
    //
    MAP = buildBaseMap();
    MAP.addMapping(new ClobMapping("MainData", "main_data", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new ExtendedDataMapping("ExtendedData", "extended_data", Mapping.Use.INPUT, Mapping.Use.INPUT));
    // Only MAP applies the content post processing after unmarshalling.
    MAP.addUnmarshallingPostProcessing(new ContentUnmarshallingPostProcessing());
  }

  /**
   * Each call builds a new map and reassigns the shared enum mappings, so they always belong to
   * whichever map was built last.
   */
  private static ContentDbMap buildBaseMap()
  {
    // Map of object attributes to DB schema attributes.
    ContentDbMap map = new ContentDbMap(Content.class, "course_contents");

    // This column and the folder flag must be present in every query, because newObjectInstance
    // reads them to choose the class.
    map.addMapping(new StringMapping("ContentHandler", "cnthndlr_handle", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));

    // Standard mappings
    map.addMapping(new IdMapping("id", Content.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    map.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
    map.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    map.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));
    map.addMapping(new IdMapping("ParentId", Content.DATA_TYPE, "parent_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));
    map.addMapping(new IdMapping("CopyFromId", Content.DATA_TYPE, "copy_from_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("AllowGuests", "allow_guest_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("AllowObservers", "allow_observer_ind", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));
    map.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsGroupContent", "is_group_content", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));
    map.addMapping(new BooleanMapping("IsDescribed", "describe_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("Folder", "folder_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsFromCartridge", "cartridge_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsLesson", "lesson_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsReviewable", "reviewable_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // VIEW MODE
    VIEW_MODE_MAPPING = new BbEnumMapping("ViewMode", "view_mode", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    VIEW_MODE_MAPPING.bind(Content.ContentView.ICON_ONLY, "I");
    VIEW_MODE_MAPPING.bind(Content.ContentView.TEXT_ONLY, "T");
    VIEW_MODE_MAPPING.bind(Content.ContentView.TEXT_ICON_ONLY, "X");
    // Unbound stored codes fall back to the default view mode.
    VIEW_MODE_MAPPING.setDefault(Content.ContentView.DEFAULT);
    map.addMapping(VIEW_MODE_MAPPING);

    map.addMapping(new BooleanMapping("IsSequential", "sequential_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsTracked", "tracking_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("LaunchInNewWindow", "new_window_ind", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));
    map.addMapping(new CalendarMapping("EndDate", "end_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new CalendarMapping("StartDate", "start_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    map.addMapping(new IntegerMapping("DataVersion", "data_version", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new PositionMapping("Position", "position", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("TitleColor", "font_color", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("Url", "web_url", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("UrlHost", "web_url_host", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("OfflineName", "offline_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("OfflinePath", "offline_path", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("LinkRef", "link_ref", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsSampleContent", "sample_content_ind", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));
    map.addMapping(new BooleanMapping("PartiallyVisible", "partially_visible_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // Formatted text format
    BbEnumMapping mapping = new BbEnumMapping("TextFormat", "text_format_type", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false);
    mapping.bind(FormattedText.Type.HTML, "H");
    mapping.bind(FormattedText.Type.SMART_TEXT, "S");
    mapping.bind(FormattedText.Type.PLAIN_TEXT, "P");
    mapping.setDefault(FormattedText.Type.DEFAULT);
    map.addMapping(mapping);

    // Rendering type
    RENDER_TYPE_MAPPING = new BbEnumMapping("RenderType", "content_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    RENDER_TYPE_MAPPING.bind(Content.RenderType.REGULAR, "REG");
    RENDER_TYPE_MAPPING.bind(Content.RenderType.LINK, "LINK");
    RENDER_TYPE_MAPPING.bind(Content.RenderType.URL, "URL");
    RENDER_TYPE_MAPPING.bind(Content.RenderType.FILE, "FILE");
    RENDER_TYPE_MAPPING.setDefault(Content.RenderType.DEFAULT);
    map.addMapping(RENDER_TYPE_MAPPING);

    // Folder type
    FOLDER_TYPE_MAPPING = new BbEnumMapping("FolderType", "folder_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    FOLDER_TYPE_MAPPING.bind(Content.FolderType.BB_FOLDER, "F");
    FOLDER_TYPE_MAPPING.bind(Content.FolderType.BB_PAGE, "P");
    // No default is set for folder type, unlike the other enum mappings.
    map.addMapping(FOLDER_TYPE_MAPPING);

    return map;
  }

  // Enum mappings of the most recently built map, kept for use in this package.
  static BbEnumMapping RENDER_TYPE_MAPPING;
  static BbEnumMapping VIEW_MODE_MAPPING;
  static BbEnumMapping FOLDER_TYPE_MAPPING;

  /**
   * Called from the static block after the main handlers are registered, so these entries override
   * any earlier ones with the same handle.
   */
  private static void addClassMappingsForDeprecatedCollabContentHandlers()
  {
    //
    // Deprecated Chat and VC handlers must be mapped in the event that they
    // have already been added to a Content Area, since they can still be
    // referenced by the database.
    //
    _handlerMap.put(ContentHandlerInfo.Chat.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.VirtualClassroom.getHandle(), CourseLink.class);
  }

  //
  // This map is used to locate the appropriate object class which should be
  // used for the row being unmarshalled.
  //
  private static Map<String, Class<? extends Content>> _handlerMap;
  private static Class<Content> _defaultClass;
  static
  {
    // Handlers without a mapped object class fall back to the most generic class.
    _defaultClass = Content.class;

    // Map all known handlers to their particular object class.
    _handlerMap = new HashMap<String, Class<? extends Content>>();
    _handlerMap.put(ContentHandlerInfo.Item.getHandle(), CourseDocument.class);
    _handlerMap.put(ContentHandlerInfo.Folder.getHandle(), ContentFolder.class);
    _handlerMap.put(ContentHandlerInfo.CourseLink.getHandle(), CourseLink.class);
    // Several tool handlers share CourseLink because their rows only point at another tool's
    // object.
    _handlerMap.put(ContentHandlerInfo.Survey.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.Test.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.UltraAssignment.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.DiscussionBoard.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.Groups.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.Blog.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.Journal.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.Tools.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.ExternalLink.getHandle(), ExternalLink.class);
    _handlerMap.put(ContentHandlerInfo.LearningUnit.getHandle(), Lesson.class);
    _handlerMap.put(ContentHandlerInfo.ContentFile.getHandle(), ContentFileRef.class);
    _handlerMap.put(ContentHandlerInfo.LessonPlan.getHandle(), LessonPlan.class);
    _handlerMap.put(ContentHandlerInfo.Audio.getHandle(), Media.class);
    _handlerMap.put(ContentHandlerInfo.Image.getHandle(), Media.class);
    _handlerMap.put(ContentHandlerInfo.Video.getHandle(), Media.class);
    _handlerMap.put(ContentHandlerInfo.BlankPage.getHandle(), BlankPage.class);

    _handlerMap.put(ContentHandlerInfo.BasicLTI.getHandle(), BasicLTIContent.class);

    addClassMappingsForDeprecatedCollabContentHandlers();

  }
}
