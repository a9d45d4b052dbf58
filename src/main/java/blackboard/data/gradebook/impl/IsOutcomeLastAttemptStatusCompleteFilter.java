package blackboard.data.gradebook.impl;

import blackboard.base.ListFilter;

import java.util.List;

/**
 * This filter will return only gradebook Outcomes whose relevant attempt status is completed or not completed
 * depending on the value passed to the constructor.
 *
 */
public class IsOutcomeLastAttemptStatusCompleteFilter extends ListFilter
{
	public static final boolean IS_COMPLETE = true;
	public static final boolean IS_NOT_COMPLETE = false;
	/**
	 * INCLUDE_IF_UNKNOWN is declared alongside the other flags but is not read by this filter.
	 */
	public static final boolean INCLUDE_IF_UNKNOWN = false;
	
	private final boolean _isOutcomeLastAttemptStatusComplete;
	public IsOutcomeLastAttemptStatusCompleteFilter(boolean isOutcomeLastAttemptStatusComplete)
	{
		_isOutcomeLastAttemptStatusComplete = isOutcomeLastAttemptStatusComplete;
	}
	@Override
	protected boolean passesFilter(Object object) 
	{
		if (object instanceof Outcome)
		{
			// If manually graded, the attempt state doesn't matter, so just accept it.
			if (((Outcome)object).getManualGrade() != null)
				return true;

			// An outcome without attempts is rejected whatever completion state was requested.
			if (((Outcome)object).getAttemptCount() <= 0)
			{
			  return false;
			}
			
			Outcome.GradebookStatus gradebookStatus = ((Outcome)object).getGradebookStatus();
			OutcomeDefinition odObj = ((Outcome)object).getOutcomeDefinition();

			// For AVERAGE all attempts are considered; the outcome is completed only if every attempt is completed.
			if (odObj.getAggregationModel() == OutcomeDefinition.AggregationModel.AVERAGE) 
			{      
			  List<Attempt> attempts = ((Outcome)object).getAttemptList();
			  
			  boolean attemptNotComplete = false;
			  if (null != attempts)
			  {
			    final int count = attempts.size();
			    if (count == 0)
			    {
			      return false;
			    }
			    
			    for (int i = 0; i < count; i++) 
			    {
			      Attempt a = attempts.get(i);
			      if(a.getStatus() != IAttempt.Status.COMPLETED)
			      {
			        attemptNotComplete = true;
			        break;
			      }
			    }
			    
			    if (attemptNotComplete)
			    {
			      return !_isOutcomeLastAttemptStatusComplete;
			    }
			    
			    return _isOutcomeLastAttemptStatusComplete;
			  }
        return false;
			} 
			// For first/last attempt, compare the status of the attempt picked by the aggregation model.
			else if ((odObj.getAggregationModel() == OutcomeDefinition.AggregationModel.LAST) ||
			        (odObj.getAggregationModel() == OutcomeDefinition.AggregationModel.FIRST)) 
			{
		    Attempt a = ((Outcome)object).getAttemptBasedOnAggregationModel();
		    if(null != a)
		    {
		      // Passes when the chosen attempt's completion matches the requested state; no chosen
		      // attempt rejects the outcome.
		      return _isOutcomeLastAttemptStatusComplete == (a.getStatus() == IAttempt.Status.COMPLETED);
		    }
		    return false;
			} 
			else
			{
			  // For any other aggregation model, only graded outcomes are examined, and then only
			  // through the attempt that model selects.
			  if (gradebookStatus == Outcome.GradebookStatus.GRADED)
			  {
		      Attempt a = ((Outcome)object).getAttemptBasedOnAggregationModel();
		      if(null != a)
		      {
		        return _isOutcomeLastAttemptStatusComplete == (a.getStatus() == IAttempt.Status.COMPLETED);
		      }
		      return false;
			  }
			  else
			  {
          return false;
			  }
			} 
		}
		
		// Objects that are not outcomes are always filtered out.
		return false;
	}

}
