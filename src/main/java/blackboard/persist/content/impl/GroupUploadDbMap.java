/*
 * Builds the shared map between GroupUpload properties and columns of the group_uploads table at
 * class load. It covers the pk1 primary key, a modification date, the group, the course
 * membership, the upload date and the uploaded file.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.GroupUpload;
import blackboard.data.content.UploadedFile;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Defines mapping between GroupUpload and their representation
 * in the database
 */
public class GroupUploadDbMap
{
	public static final DbObjectMap MAP;

	static
	{
		MAP = new DbBbObjectMap(GroupUpload.class, "group_uploads");

		// pk1 is the only primary-key mapping, and unlike the INPUT data columns it uses OUTPUT
		// and NONE.
		MAP.addMapping(
			new IdMapping("id", GroupUpload.DATA_TYPE, "pk1", Mapping.Use.OUTPUT,
					Mapping.Use.NONE, true));
		// dtmodified is not an input on insert or update.
		MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified",
				Mapping.Use.NONE, Mapping.Use.NONE, false));
		MAP.addMapping(new IdMapping("GroupId", Group.DATA_TYPE,
				"groups_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(
			new IdMapping("CourseMembershipId", CourseMembership.DATA_TYPE,
					"course_users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
					false));
		MAP.addMapping(new CalendarMapping("UploadDate", "upload_date",
				Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(new IdMapping("FileId", UploadedFile.DATA_TYPE,
				"files_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
	}
}
