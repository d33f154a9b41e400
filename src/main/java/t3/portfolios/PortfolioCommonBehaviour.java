package t3.portfolios;

/**
 * A behaviour shared by many portfolios (such as being dragged), given to a portfolio's
 * constructor; may be null. It is offered each event before the portfolio it belongs to.
 */
public interface PortfolioCommonBehaviour {

	/**
	 * An event for portfolio p (see Portfolio's customProcessEventForThisPortfolioNotChildren).
	 * @return true if used, so that it is offered to nobody else
	 */
	public boolean behaviourProcessEvent(Portfolio p, PortfolioEvent e, boolean weAreSecondaryTarget);

	/**
	 * An event of a pointer in drag mode on p, which was entered on the press of fdopButton at
	 * the given PORT point of p.
	 * @return true if used, so that p's customProcessFDOPevent is not called
	 */
	public boolean behaviourProcessFDOPevent(Portfolio p, PortfolioEvent e, int fdopButton,
			double PORTxWhenEnteredFDOPmode, double PORTyWhenEnteredFDOPmode);
}
