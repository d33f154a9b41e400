package t3.portfolios.commonbehaviours;

import t3.portfolios.PointInputDeviceTypeAndButton;
import t3.portfolios.PortfolioCommonBehaviour;

/**
 * SKELETON - to be filled in.
 */
public class RotateNTranslate implements PortfolioCommonBehaviour {
	public RotateNTranslate(PointInputDeviceTypeAndButton typeAndButton) {
	}
}
