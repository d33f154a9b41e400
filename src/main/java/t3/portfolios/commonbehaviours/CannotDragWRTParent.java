package t3.portfolios.commonbehaviours;

import t3.portfolios.PortfolioCommonBehaviour;

/**
 * SKELETON - to be filled in.
 */
public class CannotDragWRTParent implements PortfolioCommonBehaviour {
	public CannotDragWRTParent() {
	}
}
