/*
 * Repoints notification rows in eud_item from a flat-file message UUID to the relational course
 * message id, limited to one course and source type 'CM'.
 */
package blackboard.data.message.migration;

import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.nautilus.BaseSourceId;

public class CourseMessageNotificationMigration {
	public static int updateSourceId(Id courseId, String flatFileUUID, Id relationalCourseMessageId) {
	    JdbcQueryHelper jdbcQueryHelper = new JdbcQueryHelper(UPDATE_SQL);
	    // Parameter 1 is the new source_id built from the relational id; parameters 2 and 3 pick
	    // rows by old UUID and course.
	    jdbcQueryHelper.setString(1, BaseSourceId.getIdAndDataType(relationalCourseMessageId));
	    jdbcQueryHelper.setString(2, flatFileUUID);
	    jdbcQueryHelper.setId(3, courseId);
	    // Returns the updated row count, zero when nothing matched.
	    return jdbcQueryHelper.executeUpdate();
	}
	
	private static final String UPDATE_SQL = "UPDATE eud_item SET source_id = ? where source_id=? AND source_type = 'CM' AND crsmain_pk1 = ?";
}
