package blackboard.scorm;

public class Constants
{
  /** Company string of the plugin. */
  public static final String PLUGIN_COMPANY = "bb";

  /** Name string of the plugin. */
  public static final String PLUGIN_NAME = "cntplayer";

  /** The Rustici SCORM vendor ID */
  public static final String RUSTICI_SCORM_VENDOR_ID = "scor";

  /** The Rustici SCORM handle ID */
  public static final String RUSTICI_SCORM_HANDLE_ID = "scormengine";

  /** The key for the click-to-launch setting. */
  public static final String CLICKTOLAUNCHKEY = "Key_clicktolaunch";

  /**
   * Attribute name read from XML by the plugin; the value must match the markup exactly.
   */
  public static final String XML_ATTR_CONTROL = "control";
  public static final String XML_SCORM_COURSE_INFO = "scormcourseinfo";
  /**
   * Fixed file name for the course info XML, whose root element is XML_SCORM_COURSE_INFO.
   */
  public static final String XML_SCORM_COURSE_INFO_FILE_NAME = "courseinfo.xml";
  public static final String DIR_NAME_CONTENT = "content";
  public static final String FILENAME_GRADEBOOK_ITEMS = "gradebookItems.txt";
  public static final String GRADEBOOK_ITEM_TOKEN = "@X@";
  public static final String BB_CONTENT_PLAYER = "/webapps/bb-cntplayer";


}
