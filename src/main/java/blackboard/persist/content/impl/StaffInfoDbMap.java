/*
 * Maps rows of the staffinformation table to StaffInfo objects and back through the static MAP,
 * which holds one column mapping per property and is filled once when the class is initialized.
 * The override of newObjectInstance reads the row's folder_ind column through that same MAP to
 * decide which concrete class is built for each row. Because the override looks mappings up by
 * property name, the static block must have registered "IsFolder" before any row is read.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.BbFileMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextClobMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.persist.impl.mapping.StringMapping;

import java.sql.ResultSet;
import java.sql.SQLException;

public class StaffInfoDbMap extends DbBbObjectMap
{
  /**
   * Both arguments go straight to the base map; MAP below passes StaffInfo.class and
   * "staffinformation".
   */
  public StaffInfoDbMap(Class<?> objectClass, String strTableName)
  {
    super(objectClass, strTableName);
  }


  @Override
  public Object newObjectInstance(ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    // The lookup key must match the property name registered for folder_ind in the static block.
    Mapping map = getMapping("IsFolder");

    // The mapping is only used to read a value here, so no target object is passed and the Boolean
    // comes straight from the row under the given alias.
    Boolean isFolder = (Boolean)map.unmarshall(null, rst, strTableAlias);
    
    // Example: a row with folder_ind true yields a StaffInfoFolder; false yields a plain
    // StaffInfo.
    return isFolder ? new StaffInfoFolder() : new StaffInfo();
  }


  /**
   * Mappings
   */

  
  public static final DbObjectMap MAP = new StaffInfoDbMap(StaffInfo.class, "staffinformation");
  
  /**
   * Static initializers run in textual order, so MAP is already constructed when these mappings
   * are added.
   */
  static
  {
    // The id mapping is the only one whose last flag is true, and its uses are OUTPUT then NONE,
    // unlike the INPUT/INPUT data columns.
    MAP.addMapping(new IdMapping(                 "id",               StaffInfo.DATA_TYPE,  "pk1",            Mapping.Use.OUTPUT, Mapping.Use.NONE,  true));
    // Both uses are NONE for the modified date, unlike every data column below.
    MAP.addMapping(new CalendarMapping(           "modifiedDate",     "dtmodified",                           Mapping.Use.NONE,   Mapping.Use.NONE, false));
    MAP.addMapping(new IdMapping(                 "CourseId",         Course.DATA_TYPE,     "crsmain_pk1",    Mapping.Use.INPUT,  Mapping.Use.INPUT, false));
    // The parent is typed as StaffInfo, so parent_pk1 points at another staffinformation row, such
    // as a folder.
    MAP.addMapping(new IdMapping(                 "ParentId",         StaffInfo.DATA_TYPE,  "parent_pk1",     Mapping.Use.INPUT,  Mapping.Use.INPUT, false));    
    MAP.addMapping(new BooleanMapping(            "IsAvailable",      "available_ind",                        Mapping.Use.INPUT,  Mapping.Use.INPUT, false));
    // Renaming this property breaks newObjectInstance, which fetches it by this exact name.
    MAP.addMapping(new BooleanMapping(            "IsFolder",         "folder_ind",                           Mapping.Use.INPUT,  Mapping.Use.INPUT, false));
    MAP.addMapping(new PositionMapping(           "Position",         "position",                             Mapping.Use.INPUT,  Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping(             "TitleColor",       "font_color",                           Mapping.Use.INPUT,  Mapping.Use.INPUT, false));
    // Title and most of the text fields pass an extra true flag; TitleColor, Email and HomePageUrl
    // do not.
    MAP.addMapping(new StringMapping(             "Title",            "title",                                Mapping.Use.INPUT,  Mapping.Use.INPUT, false, true));

    MAP.addMapping(new StringMapping(             "Phone",            "phone",                                Mapping.Use.INPUT,  Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping(             "Sirtitle",         "sirtitle",                             Mapping.Use.INPUT,  Mapping.Use.INPUT, false, true));    
    MAP.addMapping(new StringMapping(             "GivenName",        "first_name",                           Mapping.Use.INPUT,  Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping(             "FamilyName",       "last_name",                            Mapping.Use.INPUT,  Mapping.Use.INPUT, false, true));        
    MAP.addMapping(new StringMapping(             "Email",            "email",                                Mapping.Use.INPUT,  Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping(             "OfficeHours",      "office_hours",                         Mapping.Use.INPUT,  Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping(             "OfficeAddress",    "office_address",                       Mapping.Use.INPUT,  Mapping.Use.INPUT, false, true));
    
    // The image is stored as a file reference in the image column, with null given for the third
    // argument.
    MAP.addMapping(new BbFileMapping(             "ImageFile",        "image",              null,             Mapping.Use.INPUT,  Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping(             "HomePageUrl",      "homepage_url",                         Mapping.Use.INPUT,  Mapping.Use.INPUT, false));

    // The biography text goes in biography while its format type is kept in the separate
    // text_format_type column.
    MAP.addMapping(new FormattedTextClobMapping(  "Biography",        "biography",          "text_format_type",                   Mapping.Use.INPUT,  Mapping.Use.INPUT, false, true));
  }
}
