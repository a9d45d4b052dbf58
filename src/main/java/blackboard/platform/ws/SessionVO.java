/*
 * Holds one web service session and protects it with a signature. generateMac builds a fixed-order
 * string from the identity fields, the login and end times, and the SDK-version and extension maps
 * sorted by key, and the result of WebserviceConfiguration.getMac on that string is kept in
 * signature. extendLifetime and setClientWebServiceVersion re-sign and save through
 * WebserviceContext, but the plain setters do not, so after changing a signed field a caller must
 * re-sign before validate accepts the session again. validate checks the signature and also
 * expires the session once endTime has passed. Both maps round-trip through string arrays, with
 * each entry written as separator, key, separator, value.
 */
package blackboard.platform.ws;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.util.UuidFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SessionVO implements Serializable
    {
    private static final long serialVersionUID = 4396541322788376401L;

    private static final WebserviceLogger LOG = WebserviceLogger.getInstance();

    private String uniqueId;
    private String userName;
    private String userId;
    private String loginType;
    private String toolIdentifier;
    private String clientVendorId;
    private String clientProgramId;
    private String signature;
    private long loginTime;
    /**
     * Milliseconds since the epoch at which the session expires; 0 means no lifetime has been set,
     * and justExtendLifetime then starts counting from now.
     */
    private long endTime = 0;
    private Calendar lastModified;
    /**
     * Kept as the external string form of an Id and turned back into an Id by getWsSessionId on
     * each call.
     */
    private String wsSessionId;
    /**
     * Maps a web service name to the client SDK version; it is part of the signed data, and
     * getClientWebServiceVersion reports 0 for a name that is absent.
     */
    private final HashMap<String,Long> clientSDKVersions = new HashMap<String,Long>();
    private HashMap<String,String> extensions; //Initialized lazily
    private boolean createdFromTicket = false;
    private String password;

    /**
     * Picks the first listed character that does not occur in the key, so the key can be bracketed
     * without ambiguity; for example key "a=b" gets '/' because '=' is already in it. If the key
     * holds every listed character, a space is returned.
     */
    private char getSplitChar(String key)
        {
        char[] splitChars = {'=', '/', ':' , ';', '!', '~', '`', '-', '_', '+', '@' };
        for (char splitChar : splitChars )
            {
            if (key.indexOf(splitChar) == -1)
                {
                return splitChar;
                }
            }
        return ' ';
        }

    /**
     * For example, service "Context.WS" with version 3 becomes "=Context.WS=3"; array order
     * follows HashMap iteration and is not fixed, and no versions gives an empty array.
     */
    public String[] getClientSDKVersions()
        {
        Set<Map.Entry<String,Long>> entries = clientSDKVersions.entrySet();
        String[] versions = new String[entries.size()];
        int index = 0;
        for (Map.Entry<String,Long> entry : entries)
            {
            String key = entry.getKey();
            char splitChar = getSplitChar(key);
            versions[index++] = splitChar + key + splitChar + entry.getValue();
            }
        return versions;
        }

    /**
     * Reverses getClientSDKVersions: the first character is the separator and the rest is split
     * once on it, so "/a=b/5" gives key "a=b" and version 5. Entries with no second separator are
     * logged and skipped, and a version part that is not a long makes Long.valueOf throw. Entries
     * merge into the existing map, later ones replacing earlier ones with the same key, and
     * nothing is re-signed.
     */
    public void setClientSDKVersions(String[] versions)
        {
        for (String version : versions)
            {
            char splitChar = version.charAt(0);
            String[] parts = version.substring(1).split( "" + splitChar , 2);
            if (parts.length != 2)
                {
                LOG.logError("Invalid version returned '" + version + "'");
                continue;
                }
            clientSDKVersions.put(parts[0], Long.valueOf(parts[1]));
            }
        }

    /**
     * Returns null rather than an empty array when no extension map exists; a map that exists but
     * has no entries gives an empty array.
     */
    public String[] getExtensions()
        {
        if (extensions == null)
            {
            return null;
            }
        Set<Map.Entry<String, String>> entries = extensions.entrySet();
        String[] theExtensions = new String[entries.size()];
        int index = 0;
        for (Map.Entry<String, String> entry : entries)
            {
            String key = entry.getKey();
            char splitChar = getSplitChar(key);
            theExtensions[index++] = splitChar + key + splitChar + entry.getValue();
            }
        return theExtensions;
        }

    /**
     * A null or empty array returns at once and leaves the map as it was, so getExtensions can
     * still return null afterwards; otherwise entries are parsed as in setClientSDKVersions and
     * merged without re-signing.
     */
    public void setExtensions(String[] theExtensions)
        {
        if (theExtensions == null || theExtensions.length == 0)
            {
            return;
            }
        if (extensions == null)
            {
            extensions = new HashMap<String,String>();
            }
        for (String theExtension : theExtensions)
            {
            char splitChar = theExtension.charAt(0);
            String[] parts = theExtension.substring(1).split( "" + splitChar , 2);
            if (parts.length != 2)
                {
                LOG.logError("Invalid version returned '" + theExtension + "'");
                continue;
                }
            extensions.put(parts[0], parts[1]);
            }
        }

    /**
     * Replaces any value already under the key; the signature is not updated, so validate fails
     * until the session is signed again.
     */
    public void addExtension(String key, String value)
        {
        if (extensions == null)
            {
            extensions = new HashMap<String, String>();
            }
        extensions.put(key, value);
        }

    /**
     * Expects the extension map to exist, that is, addExtension or a non-empty setExtensions has
     * already run.
     */
    public String findExtension(String key)
        {
        return extensions.get(key);
        }

    public SessionVO()
        {
        uniqueId = UuidFactory.createUuid();
        }

    /**
     * Sets endTime to now plus the given seconds, capped at one day, without signing or saving;
     * for example 3600 gives an end one hour after construction.
     */
    public SessionVO(long defaultLifeSeconds)
        {
        this();
        justExtendLifetime(defaultLifeSeconds);
        }
    /**
     * @return the uniqueId
     */
    public String getUniqueId()
        {
        return uniqueId;
        }
    /**
     * @param uniqueId the uniqueId to set
     */
    public void setUniqueId(String uniqueId)
        {
        this.uniqueId = uniqueId;
        }
    /**
     * @return the userName
     */
    public String getUserName()
        {
        return userName;
        }
    /**
     * @param username the userName to set
     */
    public void setUserName(String username)
        {
        this.userName = username;
        }
    /**
     * @return the toolIdentifier
     */
    public String getToolIdentifier()
        {
        return toolIdentifier;
        }
    /**
     * @param toolIdentifier the toolIdentifier to set
     */
    public void setToolIdentifier(String toolIdentifier)
        {
        this.toolIdentifier = toolIdentifier;
        }
    /**
     * @return the clientVendorId
     */
    public String getClientVendorId()
        {
        return clientVendorId;
        }
    /**
     * @param clientVendorId the clientVendorId to set
     */
    public void setClientVendorId(String clientVendorId)
        {
        this.clientVendorId = clientVendorId;
        }
    /**
     * @return the clientProgramId
     */
    public String getClientProgramId()
        {
        return clientProgramId;
        }
    /**
     * @param clientProgramId the clientProgramId to set
     */
    public void setClientProgramId(String clientProgramId)
        {
        this.clientProgramId = clientProgramId;
        }

    /**
     * @return the signature
     */
    public String getSignature()
        {
        return signature;
        }
    /**
     * @param signature the signature to set
     */
    public void setSignature(String signature)
        {
        this.signature = signature;
        }
    /**
     * @return the loginTime
     */
    public long getLoginTime()
        {
        return loginTime;
        }
    /**
     * @param loginTime the loginTime to set
     */
    public void setLoginTime(long loginTime)
        {
        this.loginTime = loginTime;
        }

    /**
     * The version map feeds the MAC, so the session is re-signed and saved right after the change.
     */
    public void setClientWebServiceVersion(String serviceName, long version)
        {
        clientSDKVersions.put(serviceName, version);
        sign();
        }

    /**
     * Signs first so the saved session carries a signature that matches its current fields; the
     * second argument is true here, while sign passes false.
     */
    public void saveTransientSession()
        {
        silentSign();
        WebserviceContext.saveSession(this, true);
        }

    public long getClientWebServiceVersion(String serviceName)
        {
        Long version = clientSDKVersions.get(serviceName);
        if (version == null)
            {
            return 0L;
            }
        return version.longValue();
        }

    public void extendLifetime(long seconds)
        {
        justExtendLifetime(seconds);
        sign();
        }

    /**
     * Adds to the current end time rather than to now, so repeated calls accumulate, and only an
     * endTime of 0 starts from now. Example: with endTime at now plus 23 hours, extending by 7200
     * seconds gives now plus 25 hours, which is cut back to now plus 86400000 ms.
     */
    private void justExtendLifetime(long seconds)
        {
        long now = System.currentTimeMillis();
        if (endTime == 0)
            {
            endTime = now;
            }
        endTime += seconds * 1000L;
        // a session never lives longer than one day from now
        long max = now + 86400000L;
        if (endTime > max)
            {
            endTime = max;
            }
        }
    
    public void silentSign()
        {
        signature = generateMac();
        }
    
    private void sign()
        {
        silentSign();
        WebserviceContext.saveSession(this, false);
        }

    /**
     * A recomputed MAC that differs from the stored signature, including a null signature, gives
     * false and leaves the session alone. A matching signature with endTime already past destroys
     * the session and gives false, so a signed session whose endTime is still 0 fails here.
     */
    public boolean validate()
        {
        String mac = generateMac();
        boolean isValid = mac.equals(signature);
        if (isValid)
            {
            long now = System.currentTimeMillis();
            if (endTime < now)
                {
                WebserviceContext.destroySession(this);
                return false;
                }
            }
        return isValid;
        }

    /**
     * Null fields append as "null", and the field order is fixed, so reordering makes every stored
     * signature fail validate. Keys are sorted so the result does not depend on HashMap order.
     * signature, lastModified, wsSessionId, createdFromTicket and password are left out, so
     * changing them keeps the signature valid.
     */
    private String generateMac()
        {
        final StringBuilder data = new StringBuilder();
        data.append(uniqueId).append(userName).append(userId).append(loginType)
            .append(toolIdentifier).append(clientVendorId).append(clientProgramId)
            .append(loginTime).append(endTime);
        
        Set<String> sdkKeySet = clientSDKVersions.keySet();
        if ( sdkKeySet != null )
            {
            List<String> sdkKeys = new ArrayList<String>();
            for (String s : sdkKeySet )
                {
                sdkKeys.add(s);
                }
            Collections.sort( sdkKeys );
            for ( String key : sdkKeys )
                {
                Long value = clientSDKVersions.get( key);
                data.append(key);
                data.append(value);
                }
            }
        
        // A null extension map adds nothing, so an absent map and an empty one give the same MAC.
        Set<String> extensionKeySet = (extensions == null ? null : extensions.keySet());
        if (extensionKeySet != null)
            {
            List<String> extensionKeys = new ArrayList<String>();
            for (String s : extensionKeySet)
                {
                extensionKeys.add(s);
                }
            Collections.sort(extensionKeys);
            for (String key : extensionKeys)
                {
                String value = extensions.get(key);
                data.append(key);
                data.append(value);
                }
            }
        
        String mac = WebserviceConfiguration.getMac(data.toString());
        
        return mac;
        }

    /**
     * @return the endTime
     */
    public long getEndTime()
        {
        return endTime;
        }

    /**
     * @param endTime the endTime to set
     */
    public void setEndTime(long endTime)
        {
        this.endTime = endTime;
        }

    @Override
    public String toString()
        {
        return "{" + uniqueId + ":" + (userName == null?"-":userName) + 
               ":" + clientVendorId + ":" + clientProgramId + "}";
        }

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param rawId the userId to set
	 */
	public void setUserId(String rawId) {
		this.userId = rawId;
	}

    /**
     * @return the loginType
     */
    public String getLoginType()
        {
        return loginType;
        }

    /**
     * @param loginType the loginType to set
     */
    public void setLoginType(String loginType)
        {
        this.loginType = loginType;
        }

    /**
     * @return the lastModified
     */
    public Calendar getLastModified()
        {
        return lastModified;
        }

    /**
     * @param lastModified the lastModified to set
     */
    public void setLastModified(Calendar lastModified)
        {
        this.lastModified = lastModified;
        }
    
    /**
     * Returns null when no id is stored, or when Id.generateId fails, in which case the failure is
     * logged first.
     */
    public Id getWsSessionId()
        {
        if (wsSessionId == null)
            {
            return null;
            }
        try
            {
            return Id.generateId(WsSession.DATA_TYPE, wsSessionId);
            }
        catch (PersistenceException e)
            {
            LOG.logError("Failed to generate Id from " + wsSessionId, e);
            return null;
            }
        }
    
    /**
     * Requires a non-null Id.
     */
    public void setWsSessionId(Id wsSessionId)
        {
        this.wsSessionId = wsSessionId.toExternalString();
        }

    public boolean isCreatedFromTicket()
        {
        return createdFromTicket;
        }

    public void setCreatedFromTicket(boolean createdFromTicket)
        {
        this.createdFromTicket = createdFromTicket;
        }
    
    public String getPassword()
        {
        return password;
        }
    
    public void setPassword(String password)
        {
        this.password = password;
        }
    }
