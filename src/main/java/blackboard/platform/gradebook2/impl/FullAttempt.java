/*
 * Maps a row of the attempt table onto AttemptDetail and adds the columns this mapping needs.
 * These are the attempt's id in the assessment domain, the first and last graded dates, a latest
 * flag and a link reference. Column annotations bind each field to its column. The two date fields
 * are annotated with UpdateUse(Use.None).
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.gradebook2.AttemptDetail;

import java.util.Calendar;

/**
 * Attempt detail mapped to the attempt table, with a reference to the attempt in the assessment domain.
 */
@Table("attempt")
public class FullAttempt extends AttemptDetail
{
    @Column("qti_result_data_pk1")
    @RefersTo(value = Object.class, name = "blackboard.data.qti.results.ResultObject")
    private Id _assessmentAttemptId;     //id in the assessment domain

    /**
     * Unless a setter replaces them, both graded dates start at the moment the object is created,
     * because Calendar.getInstance() returns the current time.
     */
    @Column("first_graded_date")
    @UpdateUse(Use.None)
    private Calendar _attemptFirstGradedDate = Calendar.getInstance();

    @Column("last_graded_date")
    @UpdateUse(Use.None)
    private Calendar _attemptLastGradedDate = Calendar.getInstance();

    @Column("latest_ind")
    private boolean _latest;    //Flag indicating if it's the latest attempt.

    @Column("linkrefid")
    private String _linkRefId;



    /**
     * This overrides the AttemptDetail accessor so the id is read from the mapped
     * qti_result_data_pk1 field.
     */
    @Override
    public Id getAssessmentAttemptId()
    {
        return _assessmentAttemptId;
    }


    @Override
    public void setAssessmentAttemptId(Id assessmentAttemptId)
    {
        _assessmentAttemptId = assessmentAttemptId;
    }


    public Calendar getAttemptFirstGradedDate()
    {
        return _attemptFirstGradedDate;
    }


    public void setAttemptFirstGradedDate(Calendar attemptFirstGradedDate)
    {
        _attemptFirstGradedDate = attemptFirstGradedDate;
    }


    public Calendar getAttemptLastGradedDate()
    {
        return _attemptLastGradedDate;
    }


    public void setAttemptLastGradedDate(Calendar attemptLastGradedDate)
    {
        _attemptLastGradedDate = attemptLastGradedDate;
    }


    public boolean isLatest()
    {
        return _latest;
    }


    public void setLatest(boolean latest)
    {
        _latest = latest;
    }


    public String getLinkRefId()
    {
        return _linkRefId;
    }


    public void setLinkRefId(String linkRefId)
    {
        _linkRefId = linkRefId;
    }
}
