package blackboard.ls.ews;

import blackboard.persist.Id;

import java.util.Calendar;

/**
 * Provides rule data for the Early Warning System rule display objects to be easily sent to and
 * from the view layer.
 */
public interface EwsRuleDisplay {

    /**
     * Gets course id
     *
     * @return course id
     */
    Id getCourseId();

    /**
     * Sets course id
     *
     * @param courseId
     *            course id
     */
    void setCourseId(Id courseId);

    /**
     * Gets id
     *
     * @return id
     */
    Id getId();

    /**
     * Sets id
     *
     * @param id
     *            id
     */
    void setId(Id id);

    /**
     * Gets pk string, without course id.
     *
     * @return pk string
     */
    String getPkString();

    /**
     * Gets is available
     *
     * @return is available
     */
    boolean isAvailable();

    /**
     * Sets is available
     *
     * @param ie
     *           available
     */
    void setAvailable(boolean ie);

    /**
     * Gets last count refresh date
     *
     * @return last count refresh date
     */
    Calendar getLastRefreshDate();

    /**
     * Gets the label for the last count refresh date
     * @return the last count refresh date label
     */
    String getLastRefreshDateLabel();

    /**
     * Sets last count refresh date
     *
     * @param lastCountRefreshDate
     *                             last count refresh date
     */
    void setLastRefreshDate(Calendar lastCountRefreshDate);

    /**
     * Gets rule name
     *
     * @return rule name
     */
    String getRuleName();

    /**
     * Sets the rule name
     *
     * @param ruleName
     *                 name of the rule
     */
    void setRuleName(String ruleName);

    /**
     * Gets rule item ID
     *
     * @return item id
     */
    Integer getRuleItemId();

    /**
     * Sets rule item Id
     *
     * @param ruleId rule id
     */
    void setRuleItemId(Integer ruleId);

    /**
     * Gets rule value
     *
     * @return rule value
     */
    String getRuleValue();

    /**
     * Gets the label for the rule value
     * @return the rule value label
     */
    String getRuleValueLabel();

    /**
     * Sets the rule value
     *
     * @param value
     *              rule value
     */
    void setRuleValue(String value);

    /**
     * Gets student count
     *
     * @return the number of students in violation of the rule
     */
    Integer getStudentCount();

    /**
     * Sets the number of students in violation of the rule
     *
     * @param studentCount
     *                     the number of students in violation of the rule
     */
    void setStudentCount(Integer studentCount);

    /**
     * Gets the number of warned students
     *
     * @return the number of warned students
     */
    Integer getWarnedCount();

    /**
     * Sets the number of warned students
     *
     * @param warnedCount
     *                    the number of warned students
     */
    void setWarnedCount(Integer warnedCount);

    /**
     * Gets the string representation of the number of violating students over number of warned students (i.e. 0/10)
     * @return string representation of the number of violating students over number of warned students
     */
    String getCountRatio();

    /**
     * Gets the string representation of the rule criterion
     * @return string representation of the rule criterion
     */
    String getCriterion();

    /**
     * Gets the string representation of the type of rule
     * @return string representation of the type of rule
     */
    String getRuleTypeLabel();
}
