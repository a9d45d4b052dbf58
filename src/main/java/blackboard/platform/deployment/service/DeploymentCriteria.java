package blackboard.platform.deployment.service;

import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Criteria allowed to complete a deployment, along with the deployment being completed by these criteria.
 * <p>
 * This object must be constructed with a valid deployment; that may not change
 */
public class DeploymentCriteria
{
	/**
	 * Deployment must be set and previously persisted
	 */
	public DeploymentCriteria(Deployment deployment) {
		this(deployment, null);
	}
	

	
	/**
	 * @param criteria If null, initialized to empty. Otherwise, a copy is made.
	 */
	public DeploymentCriteria(Deployment deployment, List<DeploymentCriterion> criteria) {
		// Rejects a null deployment or one without a valid persisted id, since criteria are keyed
		// by that id.
		if(null == deployment || !Id.isValidPkId(deployment.getId()))
		{
			throw new IllegalArgumentException();
		}
		_deployment = deployment;
		// Copies the elements into this object's own list, so later changes to the caller's list
		// are not seen here. The criteria themselves are shared, not copied.
		if(null != criteria)
			_criteria.addAll(criteria);
	}



	/**
	 * @return Returns the actual stored list; changes to this result 
	 * are effectively changes to this object (unlike views tied to
	 * materialized lists). Calling {@link #removeDeletedCriteria} after modifying the
	 * results ensures that all remaining criteria are not deleted.
	 */
	public List<DeploymentCriterion> getCriteria()
	{

		return _criteria;
	}
	
	public Deployment getDeployment()
	{
		return _deployment;
	}
	
	
	/**
	 * Add a single new criterion
	 */
	public void addCriterion(DeploymentCriterion criterion)
	{
		// Overwrites any deployment id already on the criterion so that it belongs to this
		// deployment.
		criterion.setDeploymentId(_deployment.getId());
		_criteria.add(criterion);
	}
	
	/**
	 * Maintain deployment-deployment criteria invariants and add a new criterion
	 * @throws KeyNotFoundException if the reference isn't found
	 */
	public void addCriterion(DeploymentCriterionType refType,
			Id refId) throws KeyNotFoundException
	{
		DeploymentCriterion criterion = new DeploymentCriterion(refType, refId);
		criterion.setDeploymentId(_deployment.getId());
		_criteria.add(criterion);
	}
	
	/**
	 * Add new criteria of one type
	 */
	public void addCriteria(DeploymentCriterionType type,
			List<Id> refIdList) throws KeyNotFoundException
	{
		// Stops at the first reference that is not found; criteria added before it stay in the
		// list.
		for (Id refId : refIdList) {
			addCriterion(type, refId);
		}
	}
	
	/**
	 * A DeploymentCriteria object may retain deployment criteria objects initially retrieved from the database
	 * but now deleted. This can be used to remove any persisted deployment criteria from the criteria field
	 * whose reference type no longer finds its reference. This cannot determine whether a reference is actually
	 * present in the database.
	 */
	public void removeDeletedCriteria()
	{
		Iterator<DeploymentCriterion> i = _criteria.iterator();
		while (i.hasNext()) {
			final DeploymentCriterion criterion = i.next();
			// Only persisted criteria, that is those with a valid id, are dropped; new, unsaved
			// ones are kept even if their reference is missing.
			if(Id.isValidPkId(criterion.getId()) && 
					!criterion.getReferenceType().containsReference(criterion))
			{
				i.remove();
			}
		}
	}
	
	/**
	 * Basic internal consistency check
	 */
	public void validate() throws ValidationException
	{
		// Collects every problem instead of stopping at the first, and throws once at the end.
		ValidationException ve = new ValidationException();
		
		// Only the deployment, not its contained criteria, are fields
		try
		{
			_deployment.validate();
		}
		catch (ValidationException e)
		{
			ve.include(e);
		}
		
		// Warnings for invalid criteria and invalid criteria combinations
		final BbResourceBundle bundle = BundleManagerFactory.getInstance( ).getBundle("clp_instrument_core");
		boolean isUserDeployment = _deployment.isUserDeployment();
		boolean isCourseOrgDeployment = _deployment.isCourseDeployment() || _deployment.isOrgDeployment();
		
		// A deployment that is neither course, org nor user (for example email) must have no
		// criteria.
		if(!isCourseOrgDeployment && !isUserDeployment && !(_criteria.isEmpty())) {
			ve.addWarning(new ValidationWarning(
					bundle.getString("deployment.invalid_recipient.email_criteria_combination")));
		}
		
		for(DeploymentCriterion criterion: _criteria) {
			if (!criterion.isValid(_deployment)) {
				final String label = criterion.getReferenceType().getLabel(criterion);
				ve.addWarning(
						new ValidationWarning(bundle.getString("deployment.invalid_recipient.bad_criteria", label)));
			}
			
			switch (criterion.getReferenceType()) {
			case PortalRole:
			case User:
				// User-level criteria conflict with course or org deployments.
				if (isCourseOrgDeployment) {
					ve.addWarning(new ValidationWarning(bundle.getString("deployment.invalid_recipient.user_course_combination")));
				}
				break;
			case OrgRole:
			case CourseRole:
			case Course:
			case Organization:
			case Term:
				if(isUserDeployment)
					ve.addWarning(new ValidationWarning(bundle.getString("deployment.invalid_recipient.user_course_combination")));
			// The case above falls through into default, which only breaks, so the behaviour is
			// the same as a break.
			default:
				break;
			}
		}
		
		// Throws only when there are warnings; errors from the deployment alone are included but
		// do not by themselves cause a throw.
		if(!ve.getWarnings().isEmpty()) {
			throw ve;
		}
	}
	
	/**
	 * Deployment must be set
	 */
	private final Deployment _deployment;
	/**
	 * Criteria
	 */
	private final List<DeploymentCriterion> _criteria = new ArrayList<DeploymentCriterion>();
}
