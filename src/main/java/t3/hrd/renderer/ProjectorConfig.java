package t3.hrd.renderer;

import Jama.Matrix;

/**
 * Per-projector settings read when its window is opened.
 */
public class ProjectorConfig {
	
	/**
	 * Index into the local screen devices; an out-of-range index fails when opening.
	 */
	public int graphicsDeviceIndex=0;
		
	//
	//Whether the projector's window is made a full screen exclusive window on its device.
	public boolean window_fullScreenExclusive=true;

	
	public Matrix[] mDESKcornersOfProjectorLimitClockwiseInWOGL; 
	
	//WOGL is _about_ as defined by "The OpenGL 1.4 Reference Guide" except for being in (x,y) rather than (x,y,width,height)
	//IE (0,0) is screen top left, (width-1,height-1) is screen bottom right
	public boolean UOGLtoWOGLflipsVert;
	public boolean UOGLtoWOGLflipsHoriz;
	public double UOGLtoWOGLrotationClockwise;
	
}
