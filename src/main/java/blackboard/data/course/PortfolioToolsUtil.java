/*
 * Static checks on a course tool's application name: whether it names one of the two portfolio
 * tools, and whether such a tool counts as disabled because the portfolio course tool is
 * unavailable.
 */
package blackboard.data.course;

import blackboard.platform.portfolio.PortfolioExtractionHelper;
import blackboard.util.StringUtil;

public final class PortfolioToolsUtil
{

    public static final String CS_PORTFOLIO_APP_NAME = "bbcms-portfolio";
    public static final String CS_PORTFOLIO_HOMEPAGE_APP_NAME = "cs_portfolio_tool";

    private PortfolioToolsUtil()
    {
    }

    public static boolean isPortfolioToolAndPortfolioIsDisabled(String applicationName)
    {
        PortfolioExtractionHelper peh = PortfolioExtractionHelper.Factory.getInstance();
        // The helper is fetched before the name check; if the factory returns null, the result is
        // false, so the tool is not reported as disabled.
        return isPortolioDependentCourseTools(applicationName) && null != peh && !peh.isPortfolioCourseToolAvailable();
    }

    public static boolean isPortolioDependentCourseTools(String applicationName)
    {
        return StringUtil.isEqual(CS_PORTFOLIO_APP_NAME, applicationName) ||
               StringUtil.isEqual(CS_PORTFOLIO_HOMEPAGE_APP_NAME, applicationName);
    }

}
