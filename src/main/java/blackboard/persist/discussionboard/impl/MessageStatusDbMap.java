/*
 * Maps MessageStatus rows between database columns and object fields. The map is filled once, in a
 * static initializer. Every mapping uses the same name for the field and the column and passes
 * Mapping.Use.INPUT for both of its use arguments. Of the fourteen mappings, eight are integers,
 * four are booleans, one is a string and one is a float.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.MessageStatus;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FloatMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class MessageStatusDbMap
{
  /**
   * A public shared map. The static block below runs during class initialization, so all fourteen
   * mappings are in place before any outside code can read MAP.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(MessageStatus.class, "");

  static
  {
    MAP.addMapping(new IntegerMapping("Ancestor", "Ancestor", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("Ancestor_Distance", "Ancestor_Distance", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("Parent_Position", "Parent_Position", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The four *_Ind columns use BooleanMapping, while the position, distance and count columns
    // use IntegerMapping.
    MAP.addMapping(new BooleanMapping("Read_Ind", "Read_Ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("Important_Ind", "Important_Ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("Attachment_Ind", "Attachment_Ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("Subscribed_Ind", "Subscribed_Ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // topic is the only string column, and its StringMapping takes one extra trailing true
    // argument that the other mappings lack.
    MAP.addMapping(new StringMapping("topic","topic", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new IntegerMapping("number_of_children","number_of_children", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("number_of_children_nodraft","number_of_children_nodraft", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("Total_Views", "Total_Views", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Average_Rating uses FloatMapping, the only non-integer numeric column. The view and count
    // columns around it stay integers.
    MAP.addMapping(new FloatMapping("Average_Rating", "Average_Rating", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("TotalCount", "TotalCount", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("ReadCount", "ReadCount", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
