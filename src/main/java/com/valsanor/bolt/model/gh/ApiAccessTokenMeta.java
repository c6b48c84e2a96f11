/*
 * Holds metadata for one API access token, covering the client, access, authorization and user
 * ids, a validity window, display name, scope, target accounts, the token and an alternate token,
 * and two flags. Every field is set through a setter after the no-argument constructor, so a fresh
 * instance has null objects and false flags.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import java.util.Date;

public class ApiAccessTokenMeta extends Model
{
    private String clientId;
    private String accessId;
    private String authorizationId;
    private String hostAuthorizationId;
    private String userId;
    /**
     * Dates are stored and returned by reference, so changing a returned Date changes this
     * object's validity window too.
     */
    private Date validFrom;
    private Date validTo;
    private String displayName;
    private String scope;
    /**
     * The array is kept as passed in and returned directly, so callers share it and can change its
     * elements in place.
     */
    private String[] targetAccounts;
    private String token;
    /**
     * Kept alongside token as a second token value; nothing in this class chooses between the two,
     * so callers decide which one to use.
     */
    private String alternateToken;
    /**
     * The field is named isValid, but its accessors are isValid and setValid, so bean-style tools
     * see the property as valid; isPublic below maps the same way to public.
     */
    private boolean isValid;
    private boolean isPublic;

    /**
     * Leaves every field unset, which is what frameworks that build the object and then call
     * setters need.
     */
    public ApiAccessTokenMeta(){}

    public String getClientId()
    {
        return clientId;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public String getAccessId()
    {
        return accessId;
    }

    public void setAccessId(String accessId)
    {
        this.accessId = accessId;
    }

    public String getAuthorizationId()
    {
        return authorizationId;
    }

    public void setAuthorizationId(String authorizationId)
    {
        this.authorizationId = authorizationId;
    }

    public String getHostAuthorizationId()
    {
        return hostAuthorizationId;
    }

    public void setHostAuthorizationId(String hostAuthorizationId)
    {
        this.hostAuthorizationId = hostAuthorizationId;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public Date getValidFrom()
    {
        return validFrom;
    }

    public void setValidFrom(Date validFrom)
    {
        this.validFrom = validFrom;
    }

    public Date getValidTo()
    {
        return validTo;
    }

    public void setValidTo(Date validTo)
    {
        this.validTo = validTo;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getScope()
    {
        return scope;
    }

    public void setScope(String scope)
    {
        this.scope = scope;
    }

    public String[] getTargetAccounts()
    {
        return targetAccounts;
    }

    public void setTargetAccounts(String[] targetAccounts)
    {
        this.targetAccounts = targetAccounts;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getAlternateToken()
    {
        return alternateToken;
    }

    public void setAlternateToken(String alternateToken)
    {
        this.alternateToken = alternateToken;
    }

    /**
     * Returns false unless setValid(true) was called; this class never checks the flag against
     * validFrom or validTo.
     */
    public boolean isValid()
    {
        return isValid;
    }

    public void setValid(boolean valid)
    {
        isValid = valid;
    }

    public boolean isPublic()
    {
        return isPublic;
    }

    public void setPublic(boolean aPublic)
    {
        isPublic = aPublic;
    }
}
