/*
 * Reads sequence-map request parameters to detect save-and-exit and to build the absolute URL to
 * go to after a tab change. The destination is resolved, gets the previous tab index appended and
 * is made absolute. It becomes empty unless its host matches the host of the context URL. When the
 * target lies outside that context, any inline receipt on the request is handed to
 * InlineReceiptUtil.addReceiptToRequest.
 */
package blackboard.util;

import blackboard.data.ReceiptOptions;
import blackboard.platform.servlet.InlineReceiptUtil;
import blackboard.util.resolver.Resolver;

import javax.servlet.http.HttpServletRequest;
import java.net.URI;
import java.net.URISyntaxException;

public final class SequenceMapUtils {

    public static final String ACTION = "SEQUENCE_MAP_ACTION";
    public static final String SAVE_ACTION = "SEQUENCE_MAP_SAVE_ACTION";
    public static final String SAVE_AND_EXIT_ACTION = "SEQUENCE_MAP_SAVE_AND_EXIT_ACTION";

    private SequenceMapUtils() {

    }

    public static boolean isSaveAndExit(HttpServletRequest request) {
        String action = request.getParameter(ACTION);
        // Only the save-and-exit value counts; SAVE_ACTION or any other value gives false.
        return StringUtil.isEqual(SAVE_AND_EXIT_ACTION, action);
    }

    public static boolean isSequenceMapTabUrlRequest(HttpServletRequest request) {
        String sequenceMapDestinationUrl = request.getParameter("sequenceMapDestinationUrl");
        return !StringUtil.isEmpty(sequenceMapDestinationUrl);
    }

    public static String getNextTargetForSequenceMapUrl(HttpServletRequest request) {
        String sequenceMapDestinationUrl = request.getParameter("sequenceMapDestinationUrl");
        String sequenceMapPreviousTabIndex = request.getParameter("sequenceMapPreviousTabIndex");
        String targetUrl = "";
        // The absolute context URL serves both as the host reference below and as the prefix test
        // for carrying the receipt.
        String contextPath = UrlUtil.calculateFullUrl(request, request.getContextPath());
        if (StringUtil.notEmpty(sequenceMapDestinationUrl)) {
            sequenceMapDestinationUrl = Resolver.getDefaultResolver().resolve(sequenceMapDestinationUrl);
            targetUrl = UrlUtil.addParameterToUrl(sequenceMapDestinationUrl, "sequenceMapPreviousTabIndex", sequenceMapPreviousTabIndex, false);
            targetUrl = UrlUtil.calculateFullUrl(request, targetUrl);
            // A target on another host is dropped, so the method returns "".
            if (!isSameHost(targetUrl, contextPath)) {
                targetUrl = "";
            }
        }
                
        // carry the inline receipt over when the target is outside this context
        if(!targetUrl.startsWith(contextPath)){ 
            // An empty target never starts with contextPath, so this also runs when no destination
            // was given or it was rejected.
            ReceiptOptions receipt = InlineReceiptUtil.getReceiptFromRequest(request);
            if(null != receipt){
              InlineReceiptUtil.addReceiptToRequest(receipt);
            }         
        }
         
        return targetUrl;
    }

    private static boolean isSameHost(String url, String referenceUrl) {
        try {
            String host = new URI(url).getHost();
            String referenceHost = new URI(referenceUrl).getHost();
            // A relative URI has a null host and counts as a mismatch.
            return host != null && host.equalsIgnoreCase(referenceHost);
        } catch (URISyntaxException e) {
            // An unparseable URL is treated as a different host, so the caller clears the target.
            return false;
        }
    }
}
