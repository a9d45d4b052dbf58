package blackboard.platform.proxytool.impl;

import blackboard.platform.proxytool.SecurityProfileArgs;

/**
 * Plain holder that OAuthSecurityProfile casts its args to. Values, including nulls, are stored as
 * given.
 */
@SuppressWarnings("WeakerAccess")
public class OAuthSecurityProfileArgs implements SecurityProfileArgs {
    
    /**
     * Convenience constants; the constructor does not restrict the method to these values.
     */
    public static final String METHOD_GET = "GET";
    
    public static final String METHOD_POST = "POST";

    private String _method;
    
    private String _url;
    
    private String _key;
    
    private String _secret;

    /**
     * SecurityProfileArgs implementation for ProxyTool LTI OAuth authentication.
     *
     * @param method The HTTP method of the signed request.
     * @param url The URL of the signed request.
     * @param key The OAuth consumer key.
     * @param secret The OAuth consumer secret. Not sent with message.
     */
    public OAuthSecurityProfileArgs(String method, String url, String key, String secret) {
        _method = method;
        _url = url;
        _key = key;
        _secret = secret;
    }

    public String getMethod() {
        return _method;
    }
    
    public String getUrl() {
        return _url;
    }
    
    public String getKey() {
        return _key;
    }
    
    public String getSecret() {
        return _secret;
    }
}
