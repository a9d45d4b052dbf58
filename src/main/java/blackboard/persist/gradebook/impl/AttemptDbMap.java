/*
 * Defines how Attempt objects map onto rows of the attempt table: one mapping per property, each
 * pairing a property name with a column and two Use flags. The static block fills MAP once, when
 * the class loads. AttemptDbLoaderImpl queries through MAP by property name, and
 * AttemptDbPersisterImpl persists through it, so a renamed property breaks their lookups.
 */
package blackboard.persist.gradebook.impl;

import static blackboard.persist.impl.mapping.Mapping.Use.INPUT;
import static blackboard.persist.impl.mapping.Mapping.Use.NONE;
import static blackboard.persist.impl.mapping.Mapping.Use.OUTPUT;

import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.IAttempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FloatMapping;
import blackboard.persist.impl.mapping.FormattedTextClobMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.gradebook2.ReconciliationMode;

@Deprecated
public class AttemptDbMap
{
	/**
	 * The property names "id", "outcomeId", "resultObjectId" and "dateCreated" are used by the
	 * loader's where and order-by clauses, so they must stay as written here.
	 */
	public static final DbObjectMap MAP = new DbBbObjectMap(Attempt.class, "attempt");
	/**
	 * Typed Id kind for the qti_result_data_pk1 column, so loaded result ids carry the
	 * ResultObject data type.
	 */
	private static final DataType RESULT_OBJECT_DATA_TYPE = new DataType("blackboard.data.qti.results.ResultObject");

	
	static
	{
		// Status is stored as the codes "1" through "9" below. Changing a code makes existing rows
		// read back as a different status.
		BbEnumMapping STATUS = new BbEnumMapping("status", "status",INPUT, INPUT, false, true);
	 		STATUS.bind(IAttempt.Status.NOT_ATTEMPTED, "1");
	 		STATUS.bind(IAttempt.Status.ABANDONED, "2");
	 		STATUS.bind(IAttempt.Status.IN_PROGRESS, "3");
	 		STATUS.bind(IAttempt.Status.SUSPENDED, "4");
	 		STATUS.bind(IAttempt.Status.CANCELED, "5");
	 		STATUS.bind(IAttempt.Status.NEEDS_GRADING, "6");
	 		STATUS.bind(IAttempt.Status.COMPLETED, "7");
	 		STATUS.bind(IAttempt.Status.IN_MORE_PROGRESS, "8");
	 		STATUS.bind(IAttempt.Status.NEEDS_MORE_GRADING, "9");
	 		// Names IAttempt.Status.DEFAULT as the mapping's default value.
	 		STATUS.setDefault(IAttempt.Status.DEFAULT);

		
		// Unlike the data columns, which use INPUT for both flags, pk1 is flagged OUTPUT and NONE.
		MAP.addMapping(new IdMapping("id", Attempt.DATA_TYPE, "pk1", OUTPUT, NONE, true));
	 	MAP.addMapping(new IdMapping("resultObjectId",RESULT_OBJECT_DATA_TYPE,"qti_result_data_pk1",INPUT,INPUT,false));
	 	MAP.addMapping(new IdMapping("outcomeId", Outcome.DATA_TYPE, "gradebook_grade_pk1", INPUT, INPUT, false));
	 	MAP.addMapping(new StringMapping("grade", "grade", INPUT, INPUT, false,true));
	 	MAP.addMapping(new FloatMapping("score", "score", INPUT, INPUT, false));
	 	MAP.addMapping(new CalendarMapping("dateAttempted", "attempt_date",INPUT,INPUT,false));
	 	MAP.addMapping(new CalendarMapping("dateCreated", "date_added",INPUT,INPUT,false));
	 	// firstGradedDate, lastGradedDate and Exempt are flagged NONE for both uses, unlike their
	 	// neighbours.
	 	MAP.addMapping(new CalendarMapping("firstGradedDate", "first_graded_date", NONE, NONE, false));
	 	MAP.addMapping(new CalendarMapping("lastGradedDate", "last_graded_date", NONE, NONE, false));
	 	MAP.addMapping(new CalendarMapping("dateModified", "date_modified",INPUT,INPUT,false));
		// Added only after every status code has been bound above.
		MAP.addMapping(STATUS);
		MAP.addMapping(new StringMapping("LinkRefId", "linkrefid", INPUT, INPUT, false));
		MAP.addMapping(new ClobMapping("sComments","student_comments",INPUT,INPUT,false, true));
		// Each formatted-text mapping pairs a text clob with its own format column, for example
		// student_submission with text_format_type.
		MAP.addMapping(new FormattedTextClobMapping("sSubmission", "student_submission", "text_format_type",INPUT,INPUT,false, true));
		MAP.addMapping(new FormattedTextClobMapping("iComments", "instructor_comments", "feedback_format_type",INPUT,INPUT,false,true));
		MAP.addMapping(new FormattedTextClobMapping("iNotes", "instructor_notes", "notes_format_type",INPUT,INPUT,false,true));
		MAP.addMapping(new BooleanMapping("commentIsPublic", "comment_public_ind", INPUT, INPUT, false));
		MAP.addMapping(new BooleanMapping("Exempt", "exempt_ind", NONE, NONE, false));
		MAP.addMapping(new BooleanMapping("graded_anonymously_ind", "graded_anonymously_ind", INPUT, INPUT, false));
		// Built from every constant of ReconciliationMode, so all its values can be mapped.
		JavaEnumMapping RECON_MODE = new JavaEnumMapping("reconciliation_mode", "reconciliation_mode", INPUT, INPUT, ReconciliationMode.values());
		MAP.addMapping(RECON_MODE);
		MAP.addMapping(new BooleanMapping("ready_to_post_ind", "ready_to_post_ind", INPUT, INPUT, false));
		
	}
}
