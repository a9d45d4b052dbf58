/*
 * Describes how PersonalInformationAccess properties map onto columns of the USER_COLUMN_ACCESS
 * table, and builds the shared MAP once in a static initializer for loaders to query with.
 */
package blackboard.persist.system.impl;

import blackboard.data.system.PersonalInformationAccess;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

public class PersonalInformationAccessDbMap
{
  public static final DbObjectMap MAP;
  
  static 
  {
    MAP = new DbBbObjectMap(PersonalInformationAccess.class, "USER_COLUMN_ACCESS");
    // Only the id mapping reads pk1 with Use.OUTPUT and Use.NONE and a true flag; every other
    // mapping uses Use.INPUT twice and false as its fifth argument.
    MAP.addMapping(new IdMapping("id", PersonalInformationAccess.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // PersonalInformationAccessDbLoaderImpl.loadByColumnName filters on this exact property name,
    // so renaming it breaks that lookup.
    MAP.addMapping(new StringMapping("Column Name","column_name", Use.INPUT,Use.INPUT,false));
    MAP.addMapping(new IntegerMapping("DefaultDisplaySequence","default_display_seq", Use.INPUT,Use.INPUT,false));
    MAP.addMapping(new StringMapping("DefaultDisplayTitle","default_display_title", Use.INPUT,Use.INPUT,false));
    MAP.addMapping(new BooleanMapping("DefaultIsDisplayed","default_display_ind", Use.INPUT,Use.INPUT,false));
    MAP.addMapping(new BooleanMapping("DefaultIsEditable","default_edit_ind", Use.INPUT,Use.INPUT,false));
    MAP.addMapping(new IntegerMapping("DisplaySequence","display_seq", Use.INPUT,Use.INPUT,false));
    MAP.addMapping(new StringMapping("DisplayTitle","display_title", Use.INPUT,Use.INPUT,false, true));
    MAP.addMapping(new BooleanMapping("IsDisplayed","display_ind", Use.INPUT,Use.INPUT,false));
    MAP.addMapping(new BooleanMapping("IsEditable","edit_ind", Use.INPUT,Use.INPUT,false));
  }    
}
