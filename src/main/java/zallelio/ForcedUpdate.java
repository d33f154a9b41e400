package zallelio;

/**
 * SKELETON - to be filled in.
 */
public class ForcedUpdate extends AbstractPTest {
	@Override
	public void setupPTest() throws Throwable {}
	@Override
	public void finishPTest() throws Throwable {}
}
