/*
 * Defines the one static mapping between QueueTask attributes and columns of queued_tasks, shared
 * by the loader and the persister. The attribute-name constants let query code name mappings
 * without repeating strings. The static block fills MAP once, when the class is first loaded. Each
 * mapping's two Use arguments set how its column takes part in writes and reads.
 */
package blackboard.platform.queue.persist.impl;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.queue.data.QueueTask;

public class QueueTaskDbMap
{
   public static final String TITLE_ATTRNAME = "Title";
   public static final String PROGRESS_ATTRNAME = "Progress";
   public static final String CREATEDDATE_ATTRNAME = "createdDate";

   public static final String TYPE_ATTRNAME = "Type";
   public static final String CONCURRENCY_GROUP_ATTRNAME = "ConcurrencyGroup";
   public static final String STATUS_ATTRNAME = "Status";
   public static final String INITIATORUSERID_ATTRNAME = "InitiatorUserId";
   public static final String ENTRYNODE_ATTRNAME = "EntryNode";
   public static final String PROCESSNODE_ATTRNAME = "ProcessNode";
   public static final String STARTDATE_ATTRNAME = "StartDate";
   public static final String ENDDATE_ATTRNAME = "EndDate";
   public static final String ARGS_ATTRNAME = "Arguments";
   public static final String RESULTS_ATTRNAME = "Results";

   /**
    * Loaders that need fewer columns clone this map before removing mappings, because changing it
    * directly would affect every other query.
    */
   public static final DbObjectMap MAP =
           new DbBbObjectMap(QueueTask.class, "queued_tasks");

   static
   {
      // Short aliases keep the mapping lines below compact; the names do not change which Use
      // value is passed.
      final Mapping.Use RW = Mapping.Use.INPUT;
      final Mapping.Use RO = Mapping.Use.OUTPUT;
      final Mapping.Use NA = Mapping.Use.NONE;

      // The literal "id" and "createdDate" names must match what the loader filters and sorts on,
      // just as the other names must match the ATTRNAME constants.
      MAP.addMapping(new IdMapping("id",QueueTask.DATA_TYPE,"pk1",RO,NA,true));
      MAP.addMapping(new CalendarMapping("createdDate","dtcreated",NA,NA,false));
      MAP.addMapping(new CalendarMapping("modifiedDate","dtmodified",NA,NA,false));
      MAP.addMapping(new StringMapping("Title","title",RW,RW,false,true));
      MAP.addMapping(new StringMapping("Type","task_type",RW,RW,false,false));
      MAP.addMapping(new StringMapping("ConcurrencyGroup","concurrency_group",RW,RW,false,false));
      // Built from QueueTask.Status.values(), so any status constant added to the enum is covered
      // without changes here.
      MAP.addMapping(new JavaEnumMapping("Status","status",RW,RW,
              QueueTask.Status.values()));
      // The initiating user is stored as a User-typed Id in users_pk1.
      MAP.addMapping(new IdMapping("InitiatorUserId",User.DATA_TYPE,"users_pk1",RW,RW,false));
      MAP.addMapping(new StringMapping("EntryNode","entry_node",RW,RW,false));
      MAP.addMapping(new StringMapping("ProcessNode","process_node",RW,RW,false));
      MAP.addMapping(new CalendarMapping("StartDate","start_date",RW,RW,false));
      MAP.addMapping(new CalendarMapping("EndDate","end_date",RW,RW,false));
      // Arguments and Results are the two CLOB columns that loadAll and loadAllLight remove from
      // their cloned maps.
      MAP.addMapping(new ClobMapping("Arguments","arguments",RW,RW,false,true));
      MAP.addMapping(new ClobMapping("Results","results",RW,RW,false,true));
      MAP.addMapping(new IntegerMapping("Progress","progress",RW,RW,false));
   }
}
