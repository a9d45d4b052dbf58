package blackboard.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class AuthenticationScopeUtil {
    private static Map<String, Collection<String>> scopeMethodMap = new HashMap<>();
    private static final String SCOPE_ALL = "*";

    static {
        // HTTP method names are matched case-sensitively against these upper-case lists.
        scopeMethodMap.put("read", Arrays.asList("GET"));
        scopeMethodMap.put("write", Arrays.asList("PUT", "POST", "PATCH"));
        scopeMethodMap.put("delete", Arrays.asList("DELETE"));
    }

    /**
     * Given an HttpServletRequest and a space-delimited list of scopes return whether the current request is allowable by the scope list.
     * The scopes are specified as read, write, delete, or *. Scopes can be combined.
     *
     * @param httpRequest - HttpServletRequest
     * @param scope - space-delimited list of scopes. Values can be read, write, delete, *.
     * @return whether the HTTP method associated with the current request is allowed by the scope list
     */
    public static boolean isRequestAllowed(HttpServletRequest httpRequest, String scope) {
        String[] permissions;
        // A null or empty scope allows every method.
        if (StringUtil.isEmpty(scope)) {
            // empty scope still works, no need to specify all
            return true;
        }

        // Splitting on single spaces turns repeated spaces into empty entries, which match no
        // scope. Example: "read write" allows GET and POST but not DELETE.
        permissions = scope.split(" ");

        String httpMethod = httpRequest.getMethod();
        for (String permission : permissions) {
            String trimmedPermission = permission.trim();
            if (SCOPE_ALL.equals(trimmedPermission)) {
                return true;
            } else if (scopeMethodMap.getOrDefault(trimmedPermission, new ArrayList<>()).contains(httpMethod)) {
                return true;
            }
        }
        return false;
    }
}
