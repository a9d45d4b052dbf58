package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MaxMinAllGrading implements CumulativeGrading
{
    private final boolean _max;
    private final Id _gradingPeriod;
    private final boolean _running;

    /**
     * Constructor that sets the _max & _gradingPeriod & _running fields of this instance from the params.
     */
    public MaxMinAllGrading(final boolean max, final Id gradingPeriod, final boolean running)
    {
        _max = max;
        _gradingPeriod = gradingPeriod;
        _running = running;
    }

    /**
     * Puts the ids of ALL gradable items of the given bookData into the set.
     * @throws CyclicDependencyException 
     */
    @Override
    public Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) throws CyclicDependencyException
    {
        // Every gradable item is returned, whatever the grading period, so cycle detection and
        // previousItemIds are not applied here.
        HashSet<Id> idSet = new HashSet<Id>();
        for (GradableItem item : bookData.getGradableItems()) {
        	idSet.add(item.getId());
        }
        return idSet;
    }


    /**
     * Returns Result with max/min Grading 
     */
    @Override
    public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) {
        double maxmin = 0;
        double points = 0;
        Map<Id,GradeWithAttemptScore> studentScores = bookData.getByStudent(studentId);
        for (GradableItem item : bookData.getGradableItems()) {
            if (item.isGradeItem(false) && (_gradingPeriod == null || _gradingPeriod.equals(item.getGradingPeriodId())))
            {
            	GradeWithAttemptScore grade = null;
            	if(studentScores != null) {
            		grade = studentScores.get(item.getId());	
            	}
            	if (isIgnored(item, grade, _running, bookData.isCalculateReadyToPostGrade())) {
            		continue;
            	}
            	// An existing grade with no score counts as 0 when a non-running calculation
            	// includes it.
            	double currentGrade = grade != null && grade.getScoreValue(bookData.isCalculateReadyToPostGrade()) != null ? grade.getScoreValue(bookData.isCalculateReadyToPostGrade()) : 0;
            	// points == 0 also means "no item chosen yet", so an item worth 0 points keeps
            	// getting replaced by the next one.
            	if (points == 0) {
            		maxmin = currentGrade;
            		points = item.getPoints();
            	}
            	else {
            		if (_max) {
            			// The max branch ignores null scores, while the min branch treats them as
            			// 0, so an ungraded item in a non-running minimum gives 0.
            			if(grade != null && grade.getScoreValue(bookData.isCalculateReadyToPostGrade()) != null && (grade.getScoreValue(bookData.isCalculateReadyToPostGrade()) / item.getPoints() > maxmin/points)) {
            				maxmin = grade.getScoreValue(bookData.isCalculateReadyToPostGrade());
            				points = item.getPoints();
            			}
            		}
            		else {
            			// Items are compared by ratio, for example 8/10 = 0.8 is lower than 45/50
            			// = 0.9, so the minimum keeps 8 out of 10.
            			if ( (currentGrade / item.getPoints()) < (maxmin/points) ) {
            				maxmin = currentGrade;
            				points = item.getPoints();
            			}
            		}
            	}
            }
        }
        // Returns null when no item was counted, or when every counted item was worth 0 points.
        if (points == 0) {
        	return null;
        }
        return new Result(maxmin, points);
    }

    /**
     * Returns true if the given grade is to be left out of the max/min calculation.
     * @param item - the gradable io of interest.
     * @param grade - the result of the grade of the gradable item by the student of interest.
     * @param running - a flag that indicates a running max/min, in which ungraded items are left out.
     * @return true (yes, ignored) if the grade is exempt, or if running and the grade has no score; false o/w.
     */
    public static final boolean isIgnored(final GradableItem item, final GradeWithAttemptScore grade, final boolean running, final boolean isCalculateNeedsGrading) {
        final Result result = ItemGrading.toResult(item, grade, isCalculateNeedsGrading);
        return (result.isExempt() || (running && result.isNullScore()));
    }
    
    @Override
    public String toLocaleString(BookData bookData) {
        BundleManager bundleMgr = BundleManagerFactory.getInstance();
        BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");

        // The plain minimum is the default when neither max nor running is set.
        String header = "formula.0.minimum";
        if (_max && _running) {
            header = "formula.0.running_maximum";
        }
        if (_max && !_running) {
            header = "formula.0.maximum";
        }
        if (!_max && _running) {
            header = "formula.0.running_minimum";
        }
        header = bundle.getString(header);

        if (_gradingPeriod != null) {
            GradingPeriod gp = bookData.getGradingPeriod(_gradingPeriod);
            if (gp != null) {
                return bundle.getString("formula.of_all_gp", new String[] { header, gp.getTitle() });
            }
        }

        return bundle.getString("formula.of_all", header);
    }

	public Id getGradingPeriodId() {
		return _gradingPeriod;
	}

	public boolean isRunning() {
		return _running;
	}

	public boolean isMax() {
		return _max;
	}
}
