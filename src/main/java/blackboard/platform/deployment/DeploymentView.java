package blackboard.platform.deployment;

import blackboard.platform.deployment.service.DeploymentCriterion;
import blackboard.platform.deployment.service.DeploymentCriterionType;
import blackboard.platform.deployment.service.internal.InternalDeploymentManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * View of a deployment object for UI display
 */
public class DeploymentView
{

	/**
	 * Checked state of the display checkbox
	 */
	public boolean isDisplayChecked() {
		return displayChecked;
	}

	/**
	 * Checks whether analysis is available
	 */
	public boolean isAvailableForAnalysis() {
		return _availableForAnalysis;
	}
	
	public void setDisplayChecked(boolean c) {
		this.displayChecked = c;
	}
	
	public DeploymentView(Deployment deployment)
	{
		_deployment = deployment;
	}
	
	public DeploymentView(Deployment deployment, boolean availableForAnalysis)
	{
		_deployment = deployment;
		_availableForAnalysis = availableForAnalysis;
	}
	
	
	public DeployableInstrument getParentInstrument() {
		return _parentInstrument;
	}
	
	public void setParentInstrument(DeployableInstrument instrument) {
		_parentInstrument = instrument;
	}
	
	public DeployableInstrument getInstrument() {
		return _instrument;
	}
	
	public void setInstrument(DeployableInstrument instrument) {
		_instrument = instrument;
	}
	
	public Deployment getDeployment() {
		return _deployment;
	}
	
	public void setParentDeployment(Deployment parentDeployment)
	{
		_parentDeployment = parentDeployment;
	}
	
	public Deployment getParentDeployment() {
		return _parentDeployment;
	}
	
	public String getNameUrl() {
		return _nameUrl;
	}
	
	public void setNameUrl(String nameUrl) {
		_nameUrl = nameUrl;
	}
	
	public String getReportsUrl() {
		return _reportsUrl;
	}
	
	public void setReportsUrl(String reportsUrl) {
		_reportsUrl = reportsUrl;
	}
	
	public String getRespondentsUrl() {
		return _respondentsUrl;
	}
	
	public void setRespondentsUrl(String respondentsUrl) {
		_respondentsUrl = respondentsUrl;
	}
	
	public String getBundlesUrl() {
		return _bundlesUrl;
	}
	
	public void setBundlesUrl(String bundlesUrl) {
		_bundlesUrl = bundlesUrl;
	}
	
	public String getPropertiesUrl() {
		return _propertiesUrl;
	}
	
	public void setPropertiesUrl(String propertiesUrl) {
		_propertiesUrl = propertiesUrl;
	}
	
	/**
	 * Get the status of the deployment. Returns the same status as
	 * deployment status JSF component. Unlike {@link #getDeploymentStartEndDates},
	 * only one date is returned. If status is Deployed, then the scheduled
	 * end date should be returned if set. If status is Created, then the 
	 * scheduled start date should be returned if set.
	 * @return status of the deployment, formatted for display
	 */
	public String getDeploymentStatus() {
		
		// If not available for analysis.
		if(!_availableForAnalysis) {
			// When analysis is unavailable this message replaces every status, including scheduled
			// dates.
			return LocalizationUtil.getBundleString("clp_instrument_core", "deployment.status.not.available");
		}
					
		Deployment.Status status = _deployment.getStatus();
		// A Created deployment shows its scheduled start and a Deployed one its scheduled end; any
		// other status, or a missing scheduled date, falls back to the status label.
		if(Deployment.Status.Created == status && null != _deployment.getScheduledStartDate())
		{
			return getTimePhrase(_deployment.getScheduledStartDate().getTime(),
					"deployment.statusValue.scheduledStart");
		}
		else if(Deployment.Status.Deployed == status && null != _deployment.getScheduledEndDate())
		{
			return getTimePhrase(_deployment.getScheduledEndDate().getTime(),
					"deployment.statusValue.scheduledStop");
		}
		return status.getLabel();
	
	}
	
	/**
	 * Get deployment start/stop status formatted for display. Returns the same
	 * status string as deployment status JSF component. Unlike {@link #getDeploymentStatus}
	 * this returns a string containing both the start and end dates if both
	 * are set. Each date is on a separate line.
	 * @return deployment start/stop status suitable for display
	 */
	public String getDeploymentStartEndDates()
	{
		String started = null;
		// Only a Created deployment lacks an actual start; any other status assumes getStartDate()
		// is non-null, or this line throws.
		if(Deployment.Status.Created == _deployment.getStatus())
		{
			if(null != _deployment.getScheduledStartDate())
			{
				started = getTimePhrase(_deployment.getScheduledStartDate().getTime(),
						"deployment.statusValue.scheduledStart");
			}
		}
		else
		{
			started = getTimePhrase(_deployment.getStartDate().getTime(),
					"deployment.statusValue.extended.start");
		}
		
		String ended = null;
		// A Complete deployment shows its actual end date, which must be set; otherwise a
		// scheduled end is shown if one exists.
		if(Deployment.Status.Complete == _deployment.getStatus())
		{
			ended = getTimePhrase(_deployment.getEndDate().getTime(),
					"deployment.statusValue.extended.end");
		}
		else if(null != _deployment.getScheduledEndDate())
		{	
			ended = getTimePhrase(_deployment.getScheduledEndDate().getTime(),
					"deployment.statusValue.scheduledStop");
		}
		
		// Either phrase may be missing, so the result holds zero, one or two lines joined by an
		// HTML break. With both missing it is the join of an empty list.
		List<String> result = new ArrayList<String>();
		if(null != started)
			result.add(started);
		if(null != ended)
			result.add(ended);
		return StringUtil.join(result, "<br>\n");
	}
	
	/**
	 * Gets image url depending on deployment status.
	 * @return image url
	 */
	
	public String getStatusImageUrl()
	{	
		// Deployed shows the visible icon and Created the hidden one; every other status shows the
		// restricted icon.
		if(_deployment.getStatus().equals(Deployment.Status.Deployed))
		{
			return "/images/ci/icons/visibility_on_li.png";  //$NON-NLS-1$
		}
		else if(_deployment.getStatus().equals(Deployment.Status.Created))
		{
			return "/images/ci/icons/visibility_off_li.png";  //$NON-NLS-1$
		}
		else 
		{
			return "/images/ci/icons/restricted_li.png";  //$NON-NLS-1$
		}
		 
	}
	
	/**
	 * True only for course, org or user deployments with at least one Node criterion. Calling this
	 * loads the criteria from the database on first use.
	 */
	public boolean isNodeDeployment() {
		List<DeploymentCriterion> criterionList = getCriteria();
		
		if(_deployment.isCourseDeployment() || _deployment.isOrgDeployment() || _deployment.isUserDeployment()) {
			for(DeploymentCriterion criterion: criterionList) {
				if(criterion.getReferenceType() == DeploymentCriterionType.Node)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Only user deployments count; a PortalRole criterion on any other kind is ignored here.
	 */
	public boolean isPortalRoleDeployment() {
		if(_deployment.isUserDeployment()) {
			for(DeploymentCriterion criterion: getCriteria()) {
				if(criterion.getReferenceType() == DeploymentCriterionType.PortalRole)
					return true;
			}
		}

		return false;
	}
	
	public String getDeploymentCriteriaStatus() {
		boolean isNodeDeployment = isNodeDeployment();
		// Both flags must hold, so this branch is tested before the course-only and org-only
		// branches.
		boolean isCourseAndOrgDeployment = _deployment.isCourseDeployment() && _deployment.isOrgDeployment();
		
		// Stays empty when the deployment is started but matches none of the kinds below.
		String status = "";
		BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_instrument_core");
		
		// A deployment with no start date is reported as not sent, whatever its criteria.
		if(_deployment.getStartDate() == null)
			status = bundle.getString("analyze_survey.deploymentCriteria.notSent.status");
		else if(isCourseAndOrgDeployment)
		{
			if(isNodeDeployment)
				status = bundle.getString("analyze_survey.deploymentCriteria.orgCourse.node.status");
			else 
				status = bundle.getString("analyze_survey.deploymentCriteria.orgCourse.status");
		}
		else if(_deployment.isCourseDeployment())
		{
			if(isNodeDeployment)
				status = bundle.getString("analyze_survey.deploymentCriteria.course.node.status");
			else 
				status = bundle.getString("analyze_survey.deploymentCriteria.course.status");
		}
		else if(_deployment.isOrgDeployment())
		{
			if(isNodeDeployment)
				status = bundle.getString("analyze_survey.deploymentCriteria.org.node.status");
			else 
				status = bundle.getString("analyze_survey.deploymentCriteria.org.status");
		}
		else if(_deployment.isUserDeployment()) 
		{
			if(isNodeDeployment)
				status = bundle.getString("analyze_survey.deploymentCriteria.users.node.status");
			else 
				status = bundle.getString("analyze_survey.deploymentCriteria.users.status");
		}
		else if(_deployment.getIsEmailDeployment()) 
		{
			status = bundle.getString("analyze_survey.deploymentCriteria.email.status");
		}
		
		return status;
	}
	
	/**
	 * Gets text for scheduled deployment start/stop.
	 * @param dateTime date and time to include in phrase
	 * @param phraseKey phrase key with placeholder for date and time
	 * @return string phrase
	 */
	private String getTimePhrase(Date dateTime, String phraseKey)
	{
		// Uses the current request locale, with a long date and short time, as the single argument
		// of the phrase.
		BbLocale locale = LocaleManagerFactory.getInstance().getLocale(); 
		BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_instrument_core");
		String formattedDate = locale.formatDateTime(dateTime,
				BbLocale.Date.LONG, BbLocale.Time.SHORT);
		return bundle.getString(phraseKey, formattedDate);
	}
	
	/**
	 * Get deployment criteria, loading them from database as needed.
	 * @return deployment criteria
	 */
	private synchronized List<DeploymentCriterion> getCriteria()
	{
		if(null == _criteria)
		{
			_criteria = InternalDeploymentManagerFactory.getInstance(
					).loadDeploymentCriteria(_deployment.getId());
		}
		return _criteria;
	}
		
	/**
	 * The deployment is fixed at construction; the other fields are filled in by callers through
	 * setters.
	 */
	private final Deployment _deployment;
	private String _nameUrl;
	private String _respondentsUrl;
	private String _reportsUrl;
	private String _bundlesUrl;
	private String _propertiesUrl;
	private DeployableInstrument _parentInstrument;
	private DeployableInstrument _instrument;
	private Deployment _parentDeployment;
	private boolean displayChecked = false;
	/**
	 * Defaults to true, so the one-argument constructor yields a view that is available for
	 * analysis.
	 */
	private boolean _availableForAnalysis = true;
	
	/**
	 * Deployment criteria, lazy loaded as needed
	 */
	private List<DeploymentCriterion> _criteria;
}
