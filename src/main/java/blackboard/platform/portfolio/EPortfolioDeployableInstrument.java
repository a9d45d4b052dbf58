package blackboard.platform.portfolio;

/**
 * Marker interface to distinguish an EPortfolio DeployableInstrument from other DeployableInstruments
 */
public interface EPortfolioDeployableInstrument
{

}
