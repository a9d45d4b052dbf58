/*
 * Builds the shared MAP between CourseUpload properties and columns of the course_user_uploads
 * table. It covers the key, dates, course membership, file, comments and status. Every mapping is
 * added in the static block during class initialization, so MAP is complete before any other code
 * can read it.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.CourseUpload;
import blackboard.data.content.UploadedFile;
import blackboard.data.course.CourseMembership;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Defines mapping between CourseUploads and their representation
 * in the database
 */
public class CourseUploadDbMap
{
	public static final DbObjectMap MAP;

	static
	{
		MAP = new DbBbObjectMap(CourseUpload.class, "course_user_uploads");

		// pk1 is the only mapping flagged as primary key, and its first use is OUTPUT where the
		// data columns below use INPUT.
		MAP.addMapping(
			new IdMapping("id", CourseUpload.DATA_TYPE, "pk1", Mapping.Use.OUTPUT,
					Mapping.Use.NONE, true));
		MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified",
				Mapping.Use.NONE, Mapping.Use.NONE, false));
		MAP.addMapping(
			new IdMapping("CourseMembershipId", CourseMembership.DATA_TYPE,
					"course_users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
					false));
		MAP.addMapping(new CalendarMapping("UploadDate", "upload_date",
				Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(new IdMapping("FileId", UploadedFile.DATA_TYPE,
				"files_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(new ClobMapping("Comments", "comments", Mapping.Use.INPUT,
				Mapping.Use.INPUT, false, true));	
		
		BbEnumMapping statusMapping;			
		statusMapping = new BbEnumMapping("Status", "status_ind", Mapping.Use.INPUT,
			Mapping.Use.INPUT, false);
		
		// status_ind holds a one-letter code: a SENT upload is written as "s", and an "s" read
		// back becomes SENT. All three bindings are made before the mapping is added to MAP.
		statusMapping.bind(CourseUpload.Status.ADDED, "a");
		statusMapping.bind(CourseUpload.Status.RECEIVED, "r");
		statusMapping.bind(CourseUpload.Status.SENT, "s");
		
		MAP.addMapping(statusMapping);		
	}
}
