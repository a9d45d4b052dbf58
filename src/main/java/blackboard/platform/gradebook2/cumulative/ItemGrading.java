package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.log.LogServiceFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;

/**
 * This object represents an item within a cumulative grade equation. Can be either a non-calculated item, in which case the item's grade is
 * returned, or it can be a calculated item, in which case the item's formula is evaluated and the calculation result is returned.
 *
 */
public class ItemGrading implements CumulativeGrading
{
    /**
     * The item ID for the item in this instance.
     */
    private final Id _itemId;

    /**
     * if the score and possible points for the field of the item is to be excluded from the enclosing calculated column column. 
     */
    private final boolean _exclude;

    /**
     * Inspector that returns the item Id.
     */
    public Id getItemId() {
        return _itemId;
    }
    
    /**
     * Returns true if the data field for the referenced item is to be excluded from the enclosing calculated column column.
     */
    public boolean isExclude() {
        return _exclude;
    }

    /**
     * Constructor that sets the _itemId field.
     * 
     * @param itemId
     */
    public ItemGrading(Id itemId)
    {
        _itemId = itemId;
        _exclude = false;
    }
    
    /**
     * Constructor that sets the _itemId & _exclude fields of this instance from the params.
     */
    public ItemGrading(final Id itemId, final boolean exclude) {
        _itemId = itemId;
        _exclude = exclude;
    }

    /**
     * Evaluates to a singleton set with itemId for a non-calculated item, or to the item ids referenced by the formula of a calculated item.
     * Evaluates to null if the item is missing, excluded or not scorable within an enclosing calculation.
     */
    @Override
    public Set<Id> getCumulativeItemIdSet(final BookDataForCumulativeGrading bookData, final Set<Id> previousItemIds) throws CyclicDependencyException
    {
        // previousItemIds holds the calculated columns already on the current path, so seeing this
        // item again means a formula refers back to itself.
        if (previousItemIds.contains(_itemId)) {
            throw new CyclicDependencyException(_itemId);
        }

        try {
            GradableItem item = bookData.getItem(_itemId);
            // return not ready without exception if the item id is not set yet
            if (null == item || _exclude || (!previousItemIds.isEmpty() && !item.isScorable())) {
                return null;
            }

            if (!item.isCalculated()) {
                Set<Id> idSet = new HashSet<Id>(1);
                idSet.add(_itemId);
                return idSet;
            }
            else {
                CumulativeGradingFormula definition = bookData.getFormula(_itemId);
                if (definition == null) { // return null if the item is no longer a calculated column (squash exception condition due to invalid data)
                    return null;
                }
                // Each branch gets its own copy of the path, so sibling references to the same
                // column are not taken for a cycle.
                Set<Id> localPreviousItemIds = new HashSet<Id>();
                localPreviousItemIds.addAll(previousItemIds);
                localPreviousItemIds.add(_itemId);
                return definition.getFormula().getCumulativeItemIdSet(bookData, localPreviousItemIds);
            }
        }
        catch (RuntimeException e) {
            LogServiceFactory.getInstance().logError("error while getCumulativeItemIdSet for column " + _itemId, e);
            return null;
        }
    }

    @Override
    public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) throws CyclicDependencyException
    {
        if (previousItemIds.contains(_itemId)) {
            throw new CyclicDependencyException(_itemId);
        }

        try {
            GradableItem item = bookData.getItem(_itemId);

            // return not ready without exception if the item id is not set yet
            if (null == item) {
                return null;
            }

            // return not ready without exception if item is excluded, or if it is not scorable within an enclosing calculated column
            if (_exclude || (!previousItemIds.isEmpty() && !item.isScorable()))
            {
                return null;
            }

            GradeWithAttemptScore score = bookData.get(studentId, item.getId());
            // A stored grade on a regular column ends the lookup; a calculated column with a
            // stored grade still recomputes its points possible below.
            if (null != score && !item.isCalculated())
            {
                // return existing grade for a "regular" column
                return toResult(item, score, bookData.isCalculateReadyToPostGrade());
            }

            // if "limited attendance" then no recursion happens.
            if(item.isLimitedAttendance())
            {
                return Result.EXEMPTED;
            }

            // if it is a calculated column, see if we have a formula to determine the score...
            CumulativeGradingFormula definition = bookData.getFormula(_itemId);
            if (definition == null)
            { // return a null score if the item is no longer a calculated column (squash exception condition due to invalid data)
                return new Result(null, item.getPoints());
            }

            Set<Id> localPreviousItemIds = new HashSet<Id>();
            localPreviousItemIds.addAll(previousItemIds);
            localPreviousItemIds.add(_itemId);
            Result result = definition.getFormula().evaluate(studentId, bookData, localPreviousItemIds);

            if (null != score)
            {
                // This mutates the grade object held by bookData, so later reads of it see the
                // recomputed points possible.
                score.setPointsPossible(null != result ? result.getPointsPossible() : item.getPoints());

                return toResult(item, score, bookData.isCalculateReadyToPostGrade());
            }
            else
            {
                // Only evaluations with no stored grade are cached in bookData.
                bookData.addCalculatedResult(studentId, _itemId, result);
            }

            return result;
        } catch (RuntimeException e) {
            LogServiceFactory.getInstance().logError("error while evaluating student " + studentId + " for column " + _itemId, e);
            return null;
        }
    }

    @Override
    public String toLocaleString(BookData bookData) {
        GradableItem item = bookData.getItem(_itemId);
        if (item == null)
        { // return "?" if the item no longer exists
            return "?";
        }
        return item.getTitle();
    }

    /**
     * Converts a gradableitem and gradewithattempt to a Result object. Evaluates to a result with null score and given points possible value if the grade that corresponds to 
     * the given gradable item has no score, i.e. has not been graded yet and is not exempt. Evaluates to an exempted result if there is no grade
     * and the gradable item is flagged as limited attendance.
     * @param item - the io of interest.
     * @param score - the grade io of interest.
     * @param isCalculateNeedsGrading - indicates whether ready-to-post and pending manual grades are taken into account.
     * @return
     */
    public static final Result toResult(final GradableItem item, final GradeWithAttemptScore score, final boolean isCalculateNeedsGrading) {
        // The order of checks matters: limited attendance with no grade is exempt, a corrupt grade
        // beats exemption, and exemption beats a null score.
        if (null == score && item.isLimitedAttendance()) {
            return Result.EXEMPTED;
        }

        if (null == score) {
            // no grade yet
            return new Result(null, item.getPoints());
        }

        if (score.isCorrupt()) {
            return Result.CORRUPT;
        }

        if (score.isExempted()) {
            return Result.EXEMPTED;
        }

        boolean isNullGrade = false;
        if (isCalculateNeedsGrading) {
            // if the score is null, then check if the user has pending manual grade. if the pending manual grade flag is set, then we should defer.
            // else if the score is not null, then we should have a score on col level to work with.
            if (score.isNullGrade() && !hasReadyToPostAttemptGrade(score) && !score.hasPendingManualGrade()) {                      
                isNullGrade = true;
            }
        } else {
            if(score.isNullGrade()) {
                isNullGrade = true;
            }
        }
                
        if (isNullGrade) {
            return new Result(null, item.getPoints());
        }

        // If pointsPossible is 0 (Zero), defer to the item's pointsPossible value
        Double pointsPossible = score.getPointsPossible().doubleValue() == 0 ? item.getPoints() : score.getPointsPossible().doubleValue();

        // Round the pointsPossible to 2 decimal places using rounding mode half up
        if (null != pointsPossible) {
            BigDecimal pointsPossibleBD = BigDecimal.valueOf(pointsPossible);
            pointsPossible = pointsPossibleBD.divide(BigDecimal.valueOf(1.0), 2, RoundingMode.HALF_UP).doubleValue();
        }

        Result result = new Result(score.getScoreValue(isCalculateNeedsGrading), pointsPossible);
        
        return result;
    }

    private static boolean hasReadyToPostAttemptGrade(GradeWithAttemptScore score) {
		// Both conditions are needed: the grade must be marked ready to post and its attempt must
		// still be in the needs-grading status.
		return score.isReadyToPost() && score.getAttemptStatus().intValue() == AttemptStatus.NEEDS_GRADING.getDbIntValue();
	}
}
