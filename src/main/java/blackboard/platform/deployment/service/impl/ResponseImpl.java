/*
 * Mutable in-memory form of a deployment Response, filled through ResponseDbMap or built directly
 * by callers. The default constructor starts a response as Pending and included in reports. A
 * second constructor starts a new response with a freshly generated token. A copy constructor
 * takes another Response's base attributes but not its id. The criterion id set and the User
 * object are transient and are not in ResponseDbMap. equals and hashCode use the same seven fields
 * and leave out user, course, received date and criteria.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.deployment.Response;
import blackboard.util.UuidFactory;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ResponseImpl implements Response {
        
    /**
     * DataType keyed by this class. ResponseDbMap uses it for the pk1 id mapping.
     */
    public static final DataType DATA_TYPE = new DataType(ResponseImpl.class);
    
    protected Id _id;
    
    protected Id _materializedListId;
    
    protected String _token;

    protected Status _status;

    protected Id _deploymentId;

    protected Id _userId;
    
    protected Id _courseId;
    
    protected String _courseBatchUid;

    protected String _email;

    protected Calendar _receivedDate;

    protected boolean _includeInReports;
    
    /**
     * Final and never replaced, and only addDeploymentCriterion writes to it. Because it is a
     * HashSet, adding the same id twice keeps one entry.
     */
    protected final transient Set<Id> _deploymentCriteria = new HashSet<Id>();

    /**
     * ResponseDbMap does not map this field, so it stays null until setUser is called.
     */
    protected transient User _user;

    public ResponseImpl() {
        // No token is generated here, so the token stays null until it is set or loaded, unlike in
        // the other two constructors.
        _status = Status.Pending;
        _includeInReports = true;
    }
    
    public ResponseImpl(Id deploymentId, Id parentMaterializedListId, Status status, String email) {
        _deploymentId = deploymentId;
        _materializedListId = parentMaterializedListId;
        // Each instance gets a new formatted UUID. Since the token is part of equals, two
        // responses built from identical arguments are not equal.
        _token = UuidFactory.createFormattedUuid();
        _status = status;
        _email = email;
        _includeInReports = true;
    }

    public ResponseImpl(Response response) {
        injectBaseAttributes(response);
        // This replaces the copied includeInReports with true, so the source's value is not kept.
        // The id is not copied either, so the copy starts with a null id.
        _includeInReports = true;
    }
    
    /*
     * (non-Javadoc)
     * @see blackboard.platform.deployment.Response#getBaseId()
     */
    public Id getBaseId() {
        // Returns the same _id as getId.
        return _id;
    }
    
    /**
     * Copies the base attributes of the given response into this object.
     */
    protected final void injectBaseAttributes(Response response) {
        // Copies neither the id, the criterion set nor the User. Being final, subclasses cannot
        // change which fields are copied.
        _materializedListId = response.getParentMaterializedListId();
        _token = response.getToken();
        _status = response.getStatus();
        _deploymentId = response.getDeploymentId();
        _userId = response.getUserId();
        _courseId = response.getCourseId();
        _courseBatchUid = response.getCourseBatchUid();
        _email = response.getEmailAddress();
        _receivedDate = response.getReceivedDate();
        _includeInReports = response.getIncludeInReports();
    }

    /**
     * Email is part of equals and hashCode, so anonymizing changes both. An anonymized object
     * already stored in a hash-based set will then not be found by lookup. Token, status and
     * course fields are left as they were.
     */
    public void anonymize() {
        this.setEmailAddress(null);
        this.setUserId(null);
        this.setUser(null);
    }

    /* (non-Javadoc)
     * @see blackboard.platform.deployment.Response#getOwnerTitle()
     */
    public String getOwnerTitle() {
        // Returns fixed values: an empty title here and null from getPersonName and getLSUserName.
        // None of them reads _user.
        return "";
    }

    /* (non-Javadoc)
     * @see blackboard.platform.deployment.Response#getPersonName()
     */
    public String getPersonName() {
        return null;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.deployment.Response#getLSUserName()
     */
    public String getLSUserName() {
        return null;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.deployment.Response#getUserId()
     */
    public Id getUserId() {
        return _userId;
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.deployment.Response#getDeploymentId()
     */
    public Id getDeploymentId() {
        return _deploymentId;
    }

    public Id getParentMaterializedListId() {
        return _materializedListId;
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.deployment.Response#getId()
     */
    public Id getId() {
        return _id;
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.deployment.Response#getStatus()
     */
    public Status getStatus() {
        return _status;
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.deployment.Response#getToken()
     */
    public String getToken() {
        return _token;
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.deployment.Response#getEmailAddress()
     */
    public String getEmailAddress() {
        return _email;
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.deployment.Response#getReceivedDate()
     */
    public Calendar getReceivedDate() {
        return _receivedDate;
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.deployment.Response#getIncludeInReports()
     */
    public boolean getIncludeInReports() {
        return _includeInReports;
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.deployment.Response#getCourseId()
     */
    public Id getCourseId() {
        return _courseId;
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.deployment.Response#getCourseBatchUid()
     */
    public String getCourseBatchUid() {
        return _courseBatchUid;
    }

    public Set<Id> getDeploymentCriteria() {
        // read-only view; entries are added through addDeploymentCriterion
        return Collections.unmodifiableSet(_deploymentCriteria);
    }
    
    public void addDeploymentCriterion(Id id) {
        // Rejects null and any id that is not a valid primary key id before adding it. The
        // exception message is the id's string form, or <null> for a null id.
        if (!Id.isValidPkId(id)) {
            throw new IllegalArgumentException(id == null ? "<null>" : id.toString());
        }
        _deploymentCriteria.add(id);
    }
    
    public User getUser() {
        return _user;
    }

    public void setDeploymentId(Id id) {
        _deploymentId = id;
    }

    public void setParentMaterializedListId(Id listId) {
        _materializedListId = listId;
    }

    public void setId(Id id) {
        _id = id;
    }

    public void setStatus(Status status) {
        _status = status;
    }

    public void setToken(String token) {
        _token = token;
    }

    public void setEmailAddress(String email) {
        _email = email;
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.deployment.Response#setReceivedDate(java.util.Calendar)
     */
    public void setReceivedDate(Calendar receivedDate) {
        _receivedDate = receivedDate;
    }

    public void setIncludeInReports(boolean include) {
        _includeInReports = include;
    }

    public void setUserId(Id userId) {
        _userId = userId;
    }
    
    public void setCourseId(Id courseId) {
        _courseId = courseId;
    }

    public void setCourseBatchUid(String courseBatchUid) {
        _courseBatchUid = courseBatchUid;
    }

    public void setUser(User user) {
        _user = user;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Prints the fields that equals compares plus receivedDate. User, course fields and
        // criteria are left out.
        return "ResponseImpl [id: " + getId() + "; deploymentId: " + getDeploymentId()
               + "; parentMaterializedListId: " + getParentMaterializedListId() + "; status: "
               + getStatus() + "; token: " + getToken() + "; email: " + getEmailAddress()
               + "; receivedDate: " + getReceivedDate() + "; includeInReports: "
               + getIncludeInReports() + "]";
    }

    public int hashCode() {
        // Combines the same seven fields that equals checks with a 31 multiplier. A null field
        // counts as 0, and includeInReports counts as 1 or 0. For example, two responses that
        // differ only in userId get the same hash and are also equal.
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((_deploymentId == null) ? 0 : _deploymentId.hashCode());
        result = PRIME * result + ((_id == null) ? 0 : _id.hashCode());
        result = PRIME * result + ((_status == null) ? 0 : _status.hashCode());
        result = PRIME * result + ((_token == null) ? 0 : _token.hashCode());
        result = PRIME * result + ((_materializedListId == null) ? 0 : _materializedListId.hashCode());
        result = PRIME * result + ((_email == null) ? 0 : _email.hashCode());
        result = PRIME * result + (_includeInReports ? 1 : 0);
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof rather than a class comparison, so a subclass instance with the same seven
        // fields compares equal to a ResponseImpl.
        if (!(obj instanceof ResponseImpl)) {
            return false;
        }
        final ResponseImpl other = (ResponseImpl)obj;
        if (_deploymentId == null) {
            if (other._deploymentId != null) {
                return false;
            }
        } else if (!_deploymentId.equals(other._deploymentId)) {
            return false;
        }
        if (_id == null) {
            if (other._id != null) {
                return false;
            }
        } else if (!_id.equals(other._id)) {
            return false;
        }
        if (_status == null) {
            if (other._status != null) {
                return false;
            }
        } else if (!_status.equals(other._status)) {
            return false;
        }
        if (_token == null) {
            if (other._token != null) {
                return false;
            }
        } else if (!_token.equals(other._token)) {
            return false;
        }        
        if (_email == null) {
            if (other._email != null) {
                return false;
            }
        } else if (!_email.equals(other._email)) {
            return false;
        }
        if (_materializedListId == null) {
            if (other._materializedListId != null) {
                return false;
            }
        } else if (!_materializedListId.equals(other._materializedListId)) {
            return false;
        }
        if (_includeInReports != other._includeInReports) {
            return false; 
        }
        return true;
    }
    
}
