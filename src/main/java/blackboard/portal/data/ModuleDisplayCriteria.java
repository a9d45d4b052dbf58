package blackboard.portal.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * An object that represents a range of dates during which the specified module will be displayed
 * on the Course/Organization Summary page. 
 * 
 */
@Table(value = "module_display_criteria")
public class ModuleDisplayCriteria extends AbstractIdentifiable
{
    /**
     * Maps one row of module_display_criteria to a module Id and its display window.
     */
    public static final DataType DATA_TYPE = new DataType(ModuleDisplayCriteria.class);

    @Column(value = "module_pk1")
    @RefersTo(Module.class)
    private Id _moduleId;
    
    /**
     * Either date may be null, and nothing here checks that the start comes before the end.
     */
    @Column(value = "start_date")
    private Calendar _startDate;

    @Column(value = "end_date")
    private Calendar _endDate;

    /**
     * Returns the ID of the module that this criteria applies to.
     * @return
     */
    public Id getModuleId()
    {
        return _moduleId;
    }

    /**
     * Sets the ID of the module that this criteria applies to.
     * @param moduleId
     */
    public void setModuleId(Id moduleId)
    {
        _moduleId = moduleId;
    }

    /**
     * Return the start date.
     *
     * @return Calendar
     */
    public Calendar getStartDate()
    {
        return _startDate;
    }

    /**
     * Set the start date.
     *
     * @param startDate
     */
    public void setStartDate(Calendar startDate)
    {
        // The caller's Calendar is kept as passed, so changing it afterwards changes this object's
        // start date too.
        _startDate = startDate;
    }

    /**
     * Return the end date.
     *
     * @return Calendar
     */
    public Calendar getEndDate()
    {
        return _endDate;
    }

    /**
     * Set the end date.
     *
     * @param endDate
     */
    public void setEndDate(Calendar endDate)
    {
        _endDate = endDate;
    }
}
