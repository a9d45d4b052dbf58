package blackboard.platform.gradebook2.lti;

import blackboard.blti.outcomes.consumer.NotValidSourcedIdException;
import blackboard.blti.outcomes.consumer.POXOutcomesRequestHandler;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Applies LTI 1.1 outcome requests (read, replace, delete) to the gradebook attempt named by the
 * resolved sourced Id.
 */
public class LTI11GradableContentRequestHandler extends POXOutcomesRequestHandler {

   LTISourcedIdResolver _sourcedIdResolver;
   LTISourcedIdResolver.ResolvedSourcedId _resolvedSourcedId;
   
    /**
     * Primary constructor for LTI11GradableContentRequestHandler
     *
     * @param sourcedIdResolver resolver used to interpret the request's sourced Id
     * @param request the http request
     * @param response the http response
     */
    public LTI11GradableContentRequestHandler(LTISourcedIdResolver sourcedIdResolver, HttpServletRequest request, HttpServletResponse response)
    {
        super(request, response);
        _sourcedIdResolver = sourcedIdResolver;
    }

    /* (non-Javadoc)
     * @see blackboard.blti.outcomes.consumer.POXOutcomesRequestHandler#validateSourcedId()
     */
    @Override
    protected void validateSourcedId() throws NotValidSourcedIdException
    {
        // The other overrides read _resolvedSourcedId, so this must run first; until then they
        // would hit a null field.
        _resolvedSourcedId = _sourcedIdResolver.resolve(getSourcedId());
    }

    /* (non-Javadoc)
     * @see blackboard.blti.outcomes.consumer.POXOutcomesRequestHandler#getKeySecret()
     */
    @Override
    protected String[] getKeySecret() throws NotValidSourcedIdException
    {
        // Returned as a two-element array, key first and secret second.
        return new String[] {_resolvedSourcedId.getKey(), _resolvedSourcedId.getSecret()};
    }

    /* (non-Javadoc)
     * @see blackboard.blti.outcomes.consumer.POXOutcomesRequestHandler#clearGrade()
     */
    @Override
    protected void clearGrade()
    {
        // only clear a grade if one is actually there
        AttemptDetail attempt = getLastAttempt();
        
        // Only a graded attempt is removed; an ungraded or missing one is left alone, and a
        // security refusal is rethrown unchecked.
        if (null != attempt && attempt.getStatus().isGraded())
        {
            try
            {
                GradebookManagerFactory.getAttemptManager().removeAttempt(attempt.getId());
            }
            catch (BbSecurityException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /* (non-Javadoc)
     * @see blackboard.blti.outcomes.consumer.POXOutcomesRequestHandler#getScore()
     */
    @Override
    protected Double getScore()
    {
        // this will get us the latest non-exempt attempt
        AttemptDetail attempt = getLastAttempt();
        
        // Returns the score as a fraction of points possible; 8 of 10 points gives 0.8. Returns
        // null with no graded attempt or zero points.
        if (null != attempt && attempt.getStatus().isGraded())
        {
            double points = getPointsPossible();
            
            if (points > 0)
                return attempt.getScore() / points;
        }

        return null;        
    }

    /* (non-Javadoc)
     * @see blackboard.blti.outcomes.consumer.POXOutcomesRequestHandler#setScore(double)
     */
    @Override
    protected void setScore(double newScore)
    {
        double points = getPointsPossible();
        
        // With zero or negative points possible no grade is written at all.
        if (points > 0)
        {
            // scale the fractional score to the points value of the item
            newScore = newScore * points;
    
            // the last attempt's score will be modified; if no attempt then it must be created
            AttemptDetail attempt = getLastAttempt();
            
            // With no non-exempt attempt, a new one is created and dated now.
            if (null == attempt)
            {
                attempt = new AttemptDetail();
                attempt.setAttemptDate(Calendar.getInstance());
            }
            
            // set the grade (this process will override previous grade if possible and allowed)
            attempt.setStatus(AttemptStatus.COMPLETED);
            // newScore is already scaled here; 0.8 on a 10-point item writes "8.0" as the grade
            // and 8.0 as the score.
            attempt.setGrade(Double.toString(newScore));
            attempt.setScore(newScore);
            
            try
            {
                // A security refusal is rethrown unchecked, so the caller sees the grade was not
                // saved.
                GradebookManagerFactory.getAttemptManager().updateAttemptGrade(attempt, _resolvedSourcedId.getCourseMembershipId(), _resolvedSourcedId.getGradableItemId(), null);
            }
            catch (BbSecurityException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /* (non-Javadoc)
     * @see blackboard.blti.outcomes.consumer.POXOutcomesRequestHandler#logException(java.lang.Exception)
     */
    @Override
    protected void logException(Exception e)
    {
        LogServiceFactory.getInstance().logError("Failure/Unsupported error sent to LTI Grade Callback request: ", e);
    }

    /**
     * Gets the number of points possible for this item
     */
    private double getPointsPossible()
    {
        try
        {
            // A gradable item that was deleted after resolution turns into an unchecked exception
            // here.
            GradableItem gItem = GradableItemDAO.get().loadById(_resolvedSourcedId.getGradableItemId());
            return gItem.getPoints();
        }
        catch (KeyNotFoundException e)
        {
            throw new RuntimeException(e);
        }
    }
        
    /**
     * Returns the last non-exempt attempt in the order the attempt manager gives, or null if none
     * remain.
     */
    private AttemptDetail getLastAttempt()
    {
        List<AttemptDetail> attempts = GradebookManagerFactory.getAttemptManager().getAttempts(
                                _resolvedSourcedId.getGradableItemId(), _resolvedSourcedId.getCourseMembershipId());
        
        // remove all attempts that are exempt
        Iterator<AttemptDetail> it = attempts.listIterator();
        
        // Removes exempt attempts from the returned list itself, so the list must be modifiable.
        while (it.hasNext())
            if (it.next().isExempt()) it.remove();
        
        // get only last attempt (if any)
        if (!attempts.isEmpty())
            return attempts.get(attempts.size() - 1);
        else
            return null;
    }      

}
