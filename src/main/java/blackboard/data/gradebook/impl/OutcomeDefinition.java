package blackboard.data.gradebook.impl;

import blackboard.base.BbEnum;
import blackboard.base.BbLabeledEnum;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbLoader;
import blackboard.persist.gradebook.ext.OutcomeDefinitionScaleDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.platform.gradebook2.ScoreProviderTool;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class OutcomeDefinition extends BbObject implements ScoreProviderTool.GradableItemInfo
{
    private static final long serialVersionUID = 483693971166367465L;

    public static final DataType DATA_TYPE = new DataType(OutcomeDefinition.class);
    /**
     * Outcome Definition Category
     */
    private OutcomeDefinitionCategory _category = null;
    /**
     * Outcome Definition Scale
     */
    private OutcomeDefinitionScale _scale;
    /**
     * Outcomes tied to this definition
     */
    private final List<Outcome> _outcomes;
    /**
     * Indexes the same outcomes as _outcomes by course membership ID, for findOutcome. Every
     * mutator keeps the two in step.
     */
    private final Map<Id, Outcome> _outcomeCourseMembershipMap;
    /**
     * When this is false, getOutcomes never queries the loader and returns only what was added or
     * set.
     */
    private boolean _lazyLoad;
    /**
     * The locale and bundle are fetched when the object is constructed and are not refreshed
     * later.
     */
    private final BbLocale _locale = LocaleManagerFactory.getInstance().getLocale();
    /**
     * Resource Bundle
     */
    private final BbResourceBundle _bundle = BundleManagerFactory.getInstance().getBundle("gradebook");

    private boolean _courseContentLoaded;
    private Content _courseContent;

    public OutcomeDefinition()
    {
        _outcomes = new ArrayList<Outcome>();
        _outcomeCourseMembershipMap = new HashMap<Id, Outcome>();
        _category = null;
        _scale = null;
        _lazyLoad = true;
        _courseContentLoaded = false;
        _courseContent = null;

        // Seeds every attribute with a typed default, so the getters find a value of the expected
        // type. Where the default is null, the unboxing getters such as getPosition still throw.
        _bbAttributes.setId("courseId", Id.UNSET_ID);
        _bbAttributes.setId("categoryId", Id.UNSET_ID);
        _bbAttributes.setId("scaleId", Id.UNSET_ID);
        _bbAttributes.setId("secondaryScaleId", Id.UNSET_ID);
        _bbAttributes.setString("title", null);
        _bbAttributes.setString("display_title", null);
        _bbAttributes.setString("description", null);
        _bbAttributes.setInteger("position", null);
        _bbAttributes.setCalendar("date", null);
        _bbAttributes.setString("linkId", null);
        _bbAttributes.setBoolean("isVisible", true);
        _bbAttributes.setFloat("possible", 0.0f);
        _bbAttributes.setFloat("weight", 0.0f);
        _bbAttributes.setBbEnum("calculationType", CalculationType.DEFAULT);
        _bbAttributes.setBoolean("isScorable", true);
        _bbAttributes.setBoolean("isHideAttempt", false);
        _bbAttributes.setCalendar("dateCreated", Calendar.getInstance());
        _bbAttributes.setCalendar("dateModified", Calendar.getInstance());
        _bbAttributes.setId("asiObjectId", Id.UNSET_ID);
        _bbAttributes.setId("contentId", Id.UNSET_ID);
        _bbAttributes.setString("handlerUrl", null);
        _bbAttributes.setString("analysisUrl", null);
        _bbAttributes.setString("scoreProviderHandle", null);
        _bbAttributes.setBoolean("ignoreUnscoredAttempts", false);
        _bbAttributes.setBbEnum("aggregationModel", OutcomeDefinition.AggregationModel.DEFAULT);
        _bbAttributes.setBoolean("deleted_ind", false);
        _bbAttributes.setBoolean("showStatsToStudents", false);
        // A new item allows one attempt unless this is changed.
        _bbAttributes.setInteger("multiple_attempts", 1);
        _bbAttributes.setInteger("grading_decimal_places", null);
        _bbAttributes.setFloat("tool_computed_points", null);
        _bbAttributes.setBoolean("delegated_grading_ind", false);

        _bbAttributes.setBoolean("anonymous_grading_ind", false);
        _bbAttributes.setCalendar("anon_grading_release_date", null);
        _bbAttributes.setJavaEnum("anon_grading_rel_crit", null);
    }

    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }

    /**
     * Returns the course ID.
     *
     * @return The course ID.
     */
    @Override
    public Id getCourseId()
    {
        return _bbAttributes.getId("courseId");
    }

    /**
     * Sets the ID of the course.
     *
     * @param courseId The ID of the course.
     */
    public void setCourseId(final Id courseId)
    {
        _bbAttributes.setId("courseId", courseId);
    }

    /**
     * Returns the ID of the category of this gradebook item.
     *
     * @return The ID of category.
     */
    public Id getCategoryId()
    {
        return _bbAttributes.getId("categoryId");
    }

    /**
     * Sets the ID of the category.
     *
     * @param categoryId The ID of the category
     */
    public void setCategoryId(final Id categoryId)
    {
        _bbAttributes.setId("categoryId", categoryId);
    }

    /**
     * Returns the ID of the Scale
     *
     * @return The ID of the Scale.
     */
    public Id getScaleId()
    {
        return _bbAttributes.getId("scaleId");
    }

    /**
     * Sets the ID of the scale.
     *
     * @param scaleId The ID of the scale.
     */
    public void setScaleId(final Id scaleId)
    {
        _bbAttributes.setId("scaleId", scaleId);
    }

    public Id getSecondaryScaleId()
    {
        return _bbAttributes.getId("secondaryScaleId");
    }

    public void setSecondaryScaleId(final Id scaleId)
    {
        _bbAttributes.setId("secondaryScaleId", scaleId);
    }

    public Id getAsiDataId()
    {
        return _bbAttributes.getId("asiObjectId");
    }

    @Override
    public Id getAssessmentId()
    {
        return getAsiDataId();
    }

    public void setAsiDataId(final Id asiDataId)
    {
        _bbAttributes.setId("asiObjectId", asiDataId);
    }

    public Id getContentId()
    {
        return _bbAttributes.getId("contentId");
    }

    public void setContentId(final Id contentId)
    {
        _bbAttributes.setId("contentId", contentId);
    }

    /**
     * Gets the stored title, or the bundle key of the total title for
     * calculated items.
     */
    public String getPersistentTitle()
    {
        // Calculated items return a bundle key rather than stored text. Running and weighted
        // variants are chosen from the ignore-unscored flag and the calculation type, so a
        // calculated item that is neither TOTAL nor WEIGHTED_TOTAL gets the plain Total key.
        String title = "";

        if (isCalculated())
        {
            if (isIgnoreUnscoredAttempts())
            {
                if (isWeightedTotal())
                {
                    title = "OutcomeDefinition.RunningWeightedTotal.title";
                }
                else
                {
                    title = "OutcomeDefinition.RunningTotal.title";
                }
            }
            else
            {
                if (isWeightedTotal())
                {
                    title = "OutcomeDefinition.WeightedTotal.title";
                }
                else
                {
                    title = "OutcomeDefinition.Total.title";
                }
            }
        }
        else
        {
            title = _bbAttributes.getSafeString("title");
        }

        return title;
    }

    /**
     * This gets the Outcome Definition Title.
     */
    @Override
    public String getTitle()
    {
        // The persistent value is looked up as a bundle key, so the total keys become localized
        // text.
        return _bundle.getStringWithDefault(getPersistentTitle());
    }

    /**
     * This gets the Outcome Definition Display Title.
     */
    public String getDisplayTitle()
    {
        return _bbAttributes.getSafeString("display_title");
    }

    /**
     * This sets the display title.
     */
    public void setDisplayTitle(final String title)
    {
        _bbAttributes.setString("display_title", title);
    }

    /**
     * Sets the name of this gradebook item.
     *
     * @param title
     */
    public void setTitle(final String title)
    {
        _bbAttributes.setString("title", title);
    }

    /**
     * Returns the description of this gradebook item.
     *
     * @return The description.
     */
    public String getPersistentDescription()
    {
        return _bbAttributes.getString("description");
    }

    /**
     * Returns the description of this outcome definition.
     *
     * @return The description.
     */
    public String getDescription()
    {
        return _bundle.getStringWithDefault(getPersistentDescription());
    }

    /**
     * @param description The description to set.
     */
    public void setDescription(final String description)
    {
        _bbAttributes.setString("description", description);
    }

    /**
     * Returns the position of this gradebook item.
     *
     * @return The position.
     */
    public int getPosition()
    {
        // Unboxes the Integer. The constructor stores null, so this throws a NullPointerException
        // until a position is set.
        return _bbAttributes.getInteger("position");
    }

    /**
     * Sets the position of this gradebook item.
     *
     * @param position
     */
    public void setPosition(final int position)
    {
        _bbAttributes.setInteger("position", position);
    }

    /**
     * Returns the number of attempts allowed for this outcome definition.
     *
     * @return The number of attempts.
     */
    public int getMultipleAttempts()
    {
        return _bbAttributes.getInteger("multiple_attempts");
    }

    /**
     * @param multipleAttempts The number of attempts to set.
     */
    public void setMultipleAttempts(final int multipleAttempts)
    {
        _bbAttributes.setInteger("multiple_attempts", multipleAttempts);
    }

    /**
     * Returns the aggregation model of this outcome definition.
     *
     * @return The aggregation model.
     */
    public AggregationModel getAggregationModel()
    {
        return (AggregationModel) _bbAttributes.getBbEnum("aggregationModel");
    }

    /**
     * @param aggregationModel The aggregation model to set.
     */
    public void setAggregationModel(final OutcomeDefinition.AggregationModel aggregationModel)
    {
        _bbAttributes.setBbEnum("aggregationModel", aggregationModel);
    }

    /**
     * Returns the due date of this gradebook item.
     *
     * @return The due date.
     */
    public Calendar getDueDate()
    {
        return _bbAttributes.getCalendar("date");
    }

    public String getSimpleDueDate()
    {
        String calendarDate = null;

        if (getDueDate() != null)
        {
            return _locale.formatDate(getDueDate().getTime(), BbLocale.Date.SHORT);
        }

        return calendarDate;
    }

    public boolean isDueDateInUse()
    {
        return (getDueDate() != null);
    }

    /**
     * Sets the due date of this gradebook item.
     *
     * @param dueDate
     */
    @Override
    public void setDueDate(final Calendar dueDate)
    {
        _bbAttributes.setCalendar("date", dueDate);
    }

    /**
     * Returns the handler URL of this gradebook item.
     *
     * @return The handler URL.
     */
    public String getHandlerUrl()
    {
        return _bbAttributes.getString("handlerUrl");
    }

    /**
     * Sets the handler URL of this gradebook item.
     *
     * @param handler
     */
    public void setHandlerUrl(final String handler)
    {
        _bbAttributes.setString("handlerUrl", handler);
    }

    /**
     * Returns the analysis URL of this gradebook item.
     *
     * @return The analysis URL.
     */
    public String getAnalysisUrl()
    {
        return _bbAttributes.getString("analysisUrl");
    }

    /**
     * Sets the analysis URL of this gradebook item.
     *
     * @param analysisUrl
     */
    public void setAnalysisUrl(final String analysisUrl)
    {
        _bbAttributes.setString("analysisUrl", analysisUrl);
    }

    /**
     * Gets the handle of the grading tool associated with this gradebook item.
     */
    @Override
    public String getScoreProviderHandle()
    {
        return _bbAttributes.getSafeString("scoreProviderHandle");
    }

    /**
     * Sets the handle of the grading tool associated with this gradebook item.
     */
    public void setScoreProviderHandle(final String handle)
    {
        _bbAttributes.setString("scoreProviderHandle", handle);
    }

    /**
     * Returns the link ID. Gradebook items for Assignments and tests generated
     * by assessments are linked to their generating items (these items have the
     * same ID).
     */
    @Override
    public String getLinkId()
    {
        return _bbAttributes.getString("linkId");
    }

    /**
     * Sets the link ID.
     */
    public void setLinkId(final String linkId)
    {
        _bbAttributes.setString("linkId", linkId);
    }

    /**
     * Returns the content visibility flag.
     */
    public boolean isVisible()
    {
        return _bbAttributes.getBoolean("isVisible");
    }

    /**
     * Sets the content visibility flag.
     *
     * @param isVisible Set to true if this is visible to students.
     */
    public void setVisible(final boolean isVisible)
    {
        _bbAttributes.setBoolean("isVisible", isVisible);
    }

    /**
     * Gets the Hide Attempt flag.
     */
    public boolean getHideAttempt()
    {
        return _bbAttributes.getBoolean("isHideAttempt");
    }

    /**
     * Sets the Hide Attempt flag.
     */
    @Override
    public void setHideAttempt(final boolean showAttempt)
    {
        _bbAttributes.setBoolean("isHideAttempt", showAttempt);
    }

    /**
     * Gets the points.
     */
    public float getPossible()
    {
        return _bbAttributes.getSafeFloat("possible");
    }

    /**
     * Sets the points.
     */
    public void setPossible(final float possible)
    {
        // While an override is active, "possible" holds the overriding value, so a new value goes
        // to "tool_computed_points" and is only shown after revertOverriddenPoints. For example,
        // possible 80 overriding 50, then setPossible(60), leaves getPossible() at 80 until the
        // revert, which yields 60.
        if (_bbAttributes.getFloat("tool_computed_points") != null)
        {
            _bbAttributes.setFloat("tool_computed_points", new Float(possible));
        }
        else
        {
            _bbAttributes.setFloat("possible", possible);
        }
    }

    /**
     * Returns the weight.
     */
    public float getWeight()
    {
        return _bbAttributes.getSafeFloat("weight");
    }

    /**
     * Sets the weight.
     */
    public void setWeight(final float weight)
    {
        _bbAttributes.setFloat("weight", weight);
    }

    /**
     * Returns the date created.
     */
    public Calendar getDateCreated()
    {
        return _bbAttributes.getCalendar("dateCreated");
    }

    public String getSimpleDateCreated()
    {
        if (null == getDateCreated())
        {
            // With no creation date, the common hyphen separator is shown in place of a date.
            return (BundleManagerFactory.getInstance()).getBundle("common").getString("common.separator.hyphen");
        }
        else
        {
            return _locale.formatDate(getDateCreated().getTime(), BbLocale.Date.SHORT);
        }
    }

    /**
     * Sets the date created.
     */
    public void setDateCreated(final Calendar dateCreated)
    {
        _bbAttributes.setCalendar("dateCreated", dateCreated);
    }

    /**
     * Returns the date modified.
     */
    public Calendar getDateModified()
    {
        return _bbAttributes.getCalendar("dateModified");
    }

    /**
     * Sets the date modified.
     */
    public void setDateModified(final Calendar dateModified)
    {
        _bbAttributes.setCalendar("dateModified", dateModified);
    }

    public boolean isScorable()
    {
        return _bbAttributes.getBoolean("isScorable").booleanValue();
    }

    public boolean isIgnoreUnscoredAttempts()
    {
        boolean isIgnoreUnscoredAttempts = false;

        // The attribute may be null after loading, so a missing value is read as false.
        final Boolean b = _bbAttributes.getBoolean("ignoreUnscoredAttempts");

        if (b != null)
        {
            isIgnoreUnscoredAttempts = b.booleanValue();
        }

        return isIgnoreUnscoredAttempts;
    }

    public void setIgnoreUnscoredAttempts(final boolean value)
    {
        _bbAttributes.setBoolean("ignoreUnscoredAttempts", value);
    }

    public boolean isCalculated()
    {
        return getCalculationType() != CalculationType.NON_CALCULATED;
    }

    public boolean isTotal()
    {
        return getCalculationType() == CalculationType.TOTAL;
    }

    public boolean isWeightedTotal()
    {
        return getCalculationType() == CalculationType.WEIGHTED_TOTAL;
    }

    public CalculationType getCalculationType()
    {
        return (CalculationType) _bbAttributes.getBbEnum("calculationType");
    }

    public void setCalculationType(final CalculationType calculationType)
    {
        _bbAttributes.setBbEnum("calculationType", calculationType);
    }

    /**
     * Flag the item to be graded scored
     */
    @Override
    public void setScorable(final boolean isScorable)
    {
        _bbAttributes.setBoolean("isScorable", isScorable);
    }

    /**
     * Returns the Outcome Definition Category, loading it when the category ID
     * has changed.
     */
    public OutcomeDefinitionCategory getCategory()
    {
        final Id categoryId = getCategoryId();
        // Reloads when no category is cached, or when the category ID has changed since the cached
        // one was set. A null category ID never triggers a load, and any cached category is then
        // returned as it is.
        if (((_category == null) && (categoryId != null)) || ((_category != null) && (categoryId != null) && (!categoryId.equals(_category.getId()))))
        {
            try
            {
                final OutcomeDefinitionCategoryDbLoader categoryLoader = OutcomeDefinitionCategoryDbLoader.Default.getInstance();
                final OutcomeDefinitionCategory category = categoryLoader.loadById(categoryId);
                setCategory(category);
            }
            catch (final PersistenceException e)
            {
                throw new RuntimeException(e);
            }
        }
        return _category;
    }

    /**
     * Sets the Outcome Definition Category.
     */
    public void setCategory(final OutcomeDefinitionCategory category)
    {
        // A null category fails here with a NullPointerException, so there is no way to clear the
        // category through this method.
        setCategoryId(category.getId());
        _category = category;
    }

    /**
     * Returns the Outcome Definition Scale.
     */
    public OutcomeDefinitionScale getScale()
    {
        final Id scaleId = getScaleId();
        // Unlike getCategory, this loads only when nothing is cached. After setScaleId changes the
        // ID, the old cached scale is still returned.
        if ((_scale == null) && (scaleId != null))
        {
            try
            {
                final OutcomeDefinitionScaleDbLoader scaleLoader = OutcomeDefinitionScaleDbLoader.Default.getInstance();
                final OutcomeDefinitionScale scale = scaleLoader.loadById(scaleId);
                setScale(scale);
            }
            catch (final PersistenceException e)
            {
                throw new RuntimeException(e);
            }
        }
        return _scale;
    }

    /**
     * Sets the Outcome Definition Scale.
     */
    public void setScale(final OutcomeDefinitionScale scale)
    {
        // A null scale fails here with a NullPointerException.
        setScaleId(scale.getId());
        _scale = scale;
    }

    /**
     * @param courseMembershipId
     */
    public Outcome getOutcome(final Id courseMembershipId) throws NoSuchOutcomeException
    {
        return findOutcome(courseMembershipId);
    }

    /**
     * @param courseMembershipId
     */
    public Outcome findOutcome(final Id courseMembershipId) throws NoSuchOutcomeException
    {
        // Looks only in the in-memory map and never triggers the lazy load, so it throws until
        // outcomes have been added or loaded.
        final Outcome outcome = _outcomeCourseMembershipMap.get(courseMembershipId);
        if (outcome == null)
        {
            throw new NoSuchOutcomeException("No outcome exists for this user and this item.");
        }

        return outcome;
    }

    /**
     * Adds an outcome to this outcome definition.
     */
    public void addOutcome(final Outcome outcome)
    {
        _outcomes.add(outcome);
        // A second outcome with the same course membership ID replaces the earlier one in the map,
        // yet both stay in the list.
        _outcomeCourseMembershipMap.put(outcome.getCourseMembershipId(), outcome);
    }

    /**
     * @param index
     */
    public Outcome getOutcome(final int index)
    {
        return _outcomes.get(index);
    }

    /**
     * Returns the array of outcomes tied to this outcome definition.
     *
     * @return array of outcomes
     */
    public Outcome[] getOutcomes(final boolean onlyStudents)
    {
        // An empty list counts as not yet loaded, so a definition with no outcomes queries the
        // loader on every call while lazy loading is on. Whatever loads first is kept, so a later
        // call with a different onlyStudents value gets the cached set unchanged.
        if (_outcomes.size() == 0)
        {
            try
            {
                if (_lazyLoad)
                {
                    final OutcomeDbLoader outcomeLoader = OutcomeDbLoader.Default.getInstance();
                    final List<Outcome> outcomes = outcomeLoader.loadByOutcomeDefinitionIdOnlyStudents(getId(), onlyStudents);
                    // Replaces both the list and the membership map, so findOutcome works after
                    // the lazy load.
                    setOutcomes(outcomes);
                }
            }
            catch (final PersistenceException e)
            {
                throw new RuntimeException(e);
            }
        }
        return _outcomes.toArray(new Outcome[getOutcomeCount()]);
    }

    /**
     * Returns the array of outcomes tied to this outcome definition.
     *
     * @return array of outcomes
     */
    public Outcome[] getOutcomes()
    {
        return getOutcomes(false);
    }

    /**
     * Gets the number of outcomes tied to this outcome definition.
     *
     * @return number of outcomes
     */
    public int getOutcomeCount()
    {
        return _outcomes.size();
    }

    /**
     * Sets the array of outcomes tied to this outcome definition.
     */
    public void setOutcomes(final Outcome[] outcomes)
    {
        // The list and the membership map are cleared and refilled together, so they stay
        // consistent. If two outcomes share a course membership ID, both remain in the list, but
        // the map keeps only the later one.
        _outcomes.clear();
        _outcomes.addAll(Arrays.asList(outcomes));

        _outcomeCourseMembershipMap.clear();
        for (final Outcome outcome : outcomes)
        {
            _outcomeCourseMembershipMap.put(outcome.getCourseMembershipId(), outcome);
        }
    }

    /**
     * Sets the list of outcomes tied to this outcome definition.
     */
    public void setOutcomes(final List<Outcome> outcomes)
    {
        _outcomes.clear();
        _outcomes.addAll(outcomes);

        _outcomeCourseMembershipMap.clear();
        for (final Outcome outcome : outcomes)
        {
            _outcomeCourseMembershipMap.put(outcome.getCourseMembershipId(), outcome);
        }
    }

    /**
     * Sets the flag used to determine whether or not all of the outcomes should
     * be loaded.
     */
    public void dontLazyLoad()
    {
        _lazyLoad = false;
    }

    /**
     * Return the date added.
     */
    public Calendar getDateAdded()
    {
        return _bbAttributes.getCalendar("dateAdded");
    }

    /**
     * Sets the date added.
     */
    public void setDateAdded(final Calendar dateAdded)
    {
        _bbAttributes.setCalendar("dateAdded", dateAdded);
    }

    public void setDeleteInd(final boolean deleteInd)
    {
        _bbAttributes.setBoolean("deleted_ind", deleteInd);
    }

    /**
     * Returns the show statistics to student flag.
     */
    @Override
    public boolean isShowStatsToStudent()
    {
        return _bbAttributes.getBoolean("showStatsToStudents");
    }

    /**
     * Sets the show statistics to student flag.
     *
     * @param showStatsToStudent
     */
    @Override
    public void setShowStatsToStudent(final boolean showStatsToStudent)
    {
        _bbAttributes.setBoolean("showStatsToStudents", showStatsToStudent);
    }

    /**
     * Validates this data object.
     *
     * @see blackboard.data.BbObject#validate()
     */
    @Override
    public void validate() throws ValidationException
    {
        super.validate();

        // Checks the localized title, so a calculated item passes even when its stored title is
        // null.
        if (StringUtil.isEmpty(getTitle()))
        {
            throw new ValidationException("Title property is required.");
        }
    }

    public static abstract class AggregationModel extends BbLabeledEnum
    {
        private static final long serialVersionUID = -2643705654069891623L;

        private final String _bundleName = "gradebook";

        @Override
        protected String getBundleName()
        {
            return _bundleName;
        }

        private AggregationModel(final String fieldName, final String displayName)
        {
            super(fieldName, displayName);
        }

        /**
         * Evaluate the list of attempts and extract a single grade that should
         * be applied to the gradebook column for the item comprised of the
         * attempts.
         *
         * @param attempts to use when making the evaluation. This list must at least
         *            have one element.
         * @return float grade.
         */
        abstract float eval(List<Attempt> attempts);

        /**
         * Evaluate the list of attempts and extract the Attempt that should be
         * applied to the gradebook column for the item comprised of the
         * attempts.
         *
         * @param attempts to use when making the evaluation. This list must at least
         *            have one element.
         * @return the chosen attempt, or null if the model picks no single attempt.
         */
        abstract Attempt evalAttempt(List<Attempt> attempts);

        /**
         * The comparator sorts the newest attempt first, so index 0 is the latest by attempted
         * date. Ties keep their input order, since Collections.sort is stable.
         */
        public static final AggregationModel LAST = new AggregationModel("Last", "attempt.aggregation.model.last")
        {
            transient Comparator<Attempt> c = new Comparator<Attempt>()
            {
                @Override
                public int compare(final Attempt a1, final Attempt a2)
                {
                    int i = 0;
                    if (a1.getAttemptedDate().before(a2.getAttemptedDate()))
                    {
                        i = 1;
                    }
                    else if (a1.getAttemptedDate().after(a2.getAttemptedDate()))
                    {
                        i = -1;
                    }
                    return i;
                }
            };

            @Override
            float eval(final List<Attempt> attempts)
            {
                // Sorts a copy so the caller's list keeps its order. An empty list throws
                // IndexOutOfBoundsException at get(0).
                final List<Attempt> attemptsPrime = new ArrayList<Attempt>(attempts);
                Collections.sort(attemptsPrime, c);

                return attemptsPrime.get(0).getScore();
            }

            @Override
            Attempt evalAttempt(final List<Attempt> attempts)
            {
                final List<Attempt> attemptsPrime = new ArrayList<Attempt>(attempts);
                Collections.sort(attemptsPrime, c);

                return attemptsPrime.get(0);
            }
        };

        /**
         * Sorts oldest first, so index 0 is the earliest attempt.
         */
        public static final AggregationModel FIRST = new AggregationModel("First", "attempt.aggregation.model.first")
        {
            transient Comparator<Attempt> c = new Comparator<Attempt>()
            {
                @Override
                public int compare(final Attempt a1, final Attempt a2)
                {
                    int i = 0;
                    if (a1.getAttemptedDate().before(a2.getAttemptedDate()))
                    {
                        i = -1;
                    }
                    else if (a1.getAttemptedDate().after(a2.getAttemptedDate()))
                    {
                        i = 1;
                    }
                    return i;
                }
            };

            @Override
            float eval(final List<Attempt> attempts)
            {
                final List<Attempt> attemptsPrime = new ArrayList<Attempt>(attempts);
                Collections.sort(attemptsPrime, c);

                return attemptsPrime.get(0).getScore();
            }

            @Override
            Attempt evalAttempt(final List<Attempt> attempts)
            {
                final List<Attempt> attemptsPrime = new ArrayList<Attempt>(attempts);
                Collections.sort(attemptsPrime, c);

                return attemptsPrime.get(0);
            }
        };

        /**
         * Sorts by descending score, so index 0 has the highest score. Among equal scores, the
         * first one in the input wins.
         */
        public static final AggregationModel HIGHEST = new AggregationModel("Highest", "attempt.aggregation.model.highest")
        {
            transient Comparator<Attempt> c = new Comparator<Attempt>()
            {
                @Override
                public int compare(final Attempt a1, final Attempt a2)
                {
                    int i = 0;
                    if (a1.getScore() < a2.getScore())
                    {
                        i = 1;
                    }
                    else if (a1.getScore() > a2.getScore())
                    {
                        i = -1;
                    }
                    return i;
                }
            };

            @Override
            float eval(final List<Attempt> attempts)
            {
                final List<Attempt> attemptsPrime = new ArrayList<Attempt>(attempts);
                Collections.sort(attemptsPrime, c);

                return attemptsPrime.get(0).getScore();
            }

            @Override
            Attempt evalAttempt(final List<Attempt> attempts)
            {
                final List<Attempt> attemptsPrime = new ArrayList<Attempt>(attempts);
                Collections.sort(attemptsPrime, c);

                return attemptsPrime.get(0);
            }
        };

        /**
         * Sorts by ascending score, so index 0 has the lowest score.
         */
        public static final AggregationModel LOWEST = new AggregationModel("Lowest", "attempt.aggregation.model.lowest")
        {
            transient Comparator<Attempt> c = new Comparator<Attempt>()
            {
                @Override
                public int compare(final Attempt a1, final Attempt a2)
                {
                    int i = 0;
                    if (a1.getScore() > a2.getScore())
                    {
                        i = 1;
                    }
                    else if (a1.getScore() < a2.getScore())
                    {
                        i = -1;
                    }
                    return i;
                }
            };

            @Override
            float eval(final List<Attempt> attempts)
            {
                final List<Attempt> attemptsPrime = new ArrayList<Attempt>(attempts);
                Collections.sort(attemptsPrime, c);

                return attemptsPrime.get(0).getScore();
            }

            @Override
            Attempt evalAttempt(final List<Attempt> attempts)
            {
                final List<Attempt> attemptsPrime = new ArrayList<Attempt>(attempts);
                Collections.sort(attemptsPrime, c);

                return attemptsPrime.get(0);
            }
        };

        public static final AggregationModel AVERAGE = new AggregationModel("Average", "attempt.aggregation.model.average")
        {
            // Arithmetic mean of all scores. For example, scores 6, 8 and 10 give 24 / 3 = 8.0. An
            // empty list gives 0 / 0, which is NaN, because float division does not throw.
            @Override
            float eval(final List<Attempt> attempts)
            {
                float attemptSum = 0;

                for (final Attempt attempt : attempts)
                {
                    attemptSum += attempt.getScore();
                }

                final float avg = attemptSum / attempts.size();

                return avg;
            }

            // No single attempt represents an average, so this always returns null.
            @Override
            Attempt evalAttempt(final List<Attempt> attempts)
            {
                return null;
            }
        };

        /**
         * An alias for LAST, not a separate value. This is the aggregation model the constructor
         * sets.
         */
        public static final AggregationModel DEFAULT = LAST;

        /**
         * Statically gets the sorted list (according to the ordinal values) of
         * all the enum values for this type.
         */
        public static AggregationModel[] getValues()
        {
            return (AggregationModel[]) BbEnum.getValues(AggregationModel.class);
        }

        /**
         * Gets the enum value corresponding to this string (as in, the value
         * that would be passed in to .toExternalString()) for this enum type.
         *
         * @param externalString the string that represents the external representation of
         *            the enum that is desired
         * @throws IllegalArgumentException if the external string is not valid for this enum
         */
        public static AggregationModel fromExternalString(final String externalString) throws IllegalArgumentException
        {
            return (AggregationModel) BbEnum.fromExternalString(externalString, AggregationModel.class);
        }

        /**
         * Gets the enum value corresponding to this fieldName, ignoring case.
         */
        public static AggregationModel fromFieldName(final String fieldName) throws IllegalArgumentException
        {
            return (AggregationModel) BbEnum.fromFieldName(fieldName, AggregationModel.class, true);
        }
    }

    public static final class CalculationType extends BbEnum
    {
        public static final CalculationType NON_CALCULATED = new CalculationType("NON_CALCULATED");
        public static final CalculationType TOTAL = new CalculationType("TOTAL");
        public static final CalculationType WEIGHTED_TOTAL = new CalculationType("WEIGHTED_TOTAL");

        /**
         * Registers NON_CALCULATED as the default of this enum. The constructor stores DEFAULT, so
         * new items are non-calculated.
         */
        public static final CalculationType DEFAULT = (CalculationType) defineDefault(NON_CALCULATED);

        public CalculationType(final String calculationType)
        {
            super(calculationType);
        }
    }

    @Override
    public Id getCourseContentId()
    {
        return getContentId();
    }

    @Override
    public Content getCourseContent()
    {
        // A flag is used rather than a null check, so a content ID that was not found is cached as
        // null and not queried again.
        if (_courseContentLoaded)
        {
            return _courseContent;
        }

        // A null ID returns null without setting the flag, so a content ID assigned later will
        // still be loaded.
        if (getContentId() == null)
        {
            return null;
        }

        try
        {
            _courseContent = ContentDbLoader.Default.getInstance().loadById(getContentId());
        }
        catch (final KeyNotFoundException e)
        { /* ignorable */
        }
        catch (final PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }

        _courseContentLoaded = true;
        return _courseContent;
    }

    @Override
    public boolean isHideAttempt()
    {
        return getHideAttempt();
    }

    public Float getToolComputedPoints()
    {
        return _bbAttributes.getFloat("tool_computed_points");
    }

    /**
     * Keeps the first "possible" value in "tool_computed_points" and only then overwrites
     * "possible", so repeated overrides never lose that value. For example, with possible 50 and
     * no override yet, setOverridePoints(80) stores 50 in "tool_computed_points" and 80 in
     * "possible"; a later setOverridePoints(90) leaves 50 in place.
     */
    public void setOverridePoints(final float points)
    {
        // need to know if it's overridden
        // tool computed points is temp storage for the real value
        if (_bbAttributes.getFloat("tool_computed_points") == null)
        {
            _bbAttributes.setFloat("tool_computed_points", _bbAttributes.getFloat("possible"));
        }

        _bbAttributes.setFloat("possible", points);
    }

    /**
     * Undoes setOverridePoints: copies the kept value back into "possible" and clears
     * "tool_computed_points", so the item no longer counts as overridden. Does nothing when no
     * override is active.
     */
    public void revertOverriddenPoints()
    {
        if (_bbAttributes.getFloat("tool_computed_points") == null)
        {
            return;
        }

        _bbAttributes.setFloat("possible", _bbAttributes.getFloat("tool_computed_points"));
        _bbAttributes.setFloat("tool_computed_points", null);
    }

    /**
     * Matches the field name without regard to case. For example, "highest" gives HIGHEST. An
     * unknown name throws IllegalArgumentException.
     */
    @Override
    public void setAggregationModel(final String aggregationModel)
    {
        setAggregationModel(AggregationModel.fromFieldName(aggregationModel));
    }

    /**
     * Narrows the double to float through setPossible, so the override rule applies here as well.
     */
    @Override
    public void setPoints(final double points)
    {
        setPossible((float) points);
    }

    @Override
    public void setVisibleToStudents(final boolean visibleToStudents)
    {
        setVisible(visibleToStudents);
    }

    @Override
    public boolean isVisibleToStudents()
    {
        return isVisible();
    }

    @Override
    public boolean isAnonymousGrading()
    {
        return _bbAttributes.getSafeBoolean("anonymous_grading_ind");
    }

}
