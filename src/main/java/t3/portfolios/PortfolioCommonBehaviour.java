package t3.portfolios;

/**
 * SKELETON - to be filled in. A behaviour shared by many portfolios (such as being dragged),
 * given to a portfolio's constructor; may be null.
 */
public interface PortfolioCommonBehaviour {
}
