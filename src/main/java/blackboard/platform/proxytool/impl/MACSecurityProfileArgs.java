package blackboard.platform.proxytool.impl;

import blackboard.platform.proxytool.SecurityProfileArgs;
import blackboard.util.StringUtil;

/**
 * Value holder that MACSecurityProfile casts its args to; the constructor stores values without
 * checks.
 */
@SuppressWarnings("WeakerAccess")
public class MACSecurityProfileArgs implements SecurityProfileArgs {

    private String _sharedSecret;
    private String _digestAlgorithm;

    /**
     * SecurityProfileArgs implementation for ProxyTool LTI Basic authentication.
     *
     * @param sharedSecret    A secret value used in the MAC signing. Not sent with message.
     * @param digestAlgorithm A digest algorithm (MD5, SHA-1, etc.). Defaults to MD5 if blank.
     */
    public MACSecurityProfileArgs(String sharedSecret, String digestAlgorithm) {
        _sharedSecret = sharedSecret;
        _digestAlgorithm = digestAlgorithm;
    }

    public String getSharedSecret() {
        return _sharedSecret;
    }

    public String getDigestAlgorithm() {
        // When StringUtil.notEmpty rejects the stored value, MD5 is used. The field itself keeps
        // what was passed in.
        return StringUtil.notEmpty(_digestAlgorithm) ? _digestAlgorithm : "MD5";
    }
}
