/*
 * Runs projector calibration and test patterns on top of the HRD renderer and plain JOGL windows.
 * calibrate opens a window for one projector and draws a cross at each of nine fixed points in
 * turn. For each point it waits for a fresh button press on the pointing device, then fits a
 * matrix from the drawn points to the device's DESK positions and uses it to write the projector's
 * corners into the config. The static pointN is shared: the calibrate loop advances it and the
 * calibration renderer reads it on every redraw. showGrid draws a pixel grid on each projector for
 * a minute, and showTestChecker and showTestWhite start an HRDRenderer whose once-per-frame
 * callback builds fixed tile patterns through the static hrd field.
 */
package t3.hrd.util;

import Jama.Matrix;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.glu.GLU;

import t3.hrd.input.KeyboardInput;
import t3.hrd.input.PointInputDevice;
import t3.hrd.input.PointInputDeviceState;
import t3.hrd.input.ShapeInputDeviceState;
import t3.hrd.renderer.BlendOptions;
import t3.hrd.renderer.HRDRenderer;
import t3.hrd.renderer.HRDRendererCallBacks;
import t3.hrd.renderer.Projector;
import t3.hrd.renderer.ProjectorConfig;
import t3.hrd.renderer.ProjectorTransforms;
import t3.hrd.state.JOGLHelper;
import t3.hrd.state.Tile;

public class Calibrate {

  /**
   * Index of the calibration point being shown. Only the calibrate loop writes it and
   * MyGLRendererForCalibrate.display reads it, so it must stay in 0..8 whenever that window
   * redraws.
   */
  private static int pointN;

  private static final double TABLET_XSF = 0.025399999999999995;
  private static final double TABLET_YSF = 0.0254;


  /**
   * Shows four large white tiles covered by a staggered grid of small grey tiles.
   * @param projectorConfigs
   * @param pids
   * @throws Exception
   */
  public static void showTestChecker(LinkedList<ProjectorConfig> projectorConfigs, LinkedList<PointInputDevice> pids,
      boolean useMouseAsPid, BlendOptions bo) throws Exception {
    // The renderer is stored in the static hrd before it runs because the callbacks reach the
    // state manager through that field.
    hrd = new HRDRenderer(0, projectorConfigs, new MyOtherCallBacksChecker(), pids, null, false, useMouseAsPid, bo);
    hrd.doItSingleThreaded();
  }

  public static void showTestWhite(LinkedList<ProjectorConfig> projectorConfigs, LinkedList<PointInputDevice> pids,
      boolean useMouseAsPid, BlendOptions bo) throws Exception {
    // Same setup as showTestChecker; only the callback object differs, and so do the tiles it
    // creates.
    hrd = new HRDRenderer(0, projectorConfigs, new MyOtherCallBacksWhite(), pids, null, false, useMouseAsPid, bo);
    hrd.doItSingleThreaded();
  }

  /**
   * Shared by both callback classes. It is null until one of the show methods assigns it, so
   * callbacks that read it rely on that assignment coming first.
   */
  static HRDRenderer hrd;

  /**
   * Callback set that ignores all input and overlay events and only builds the checker pattern on
   * the first frame.
   */
  private static class MyOtherCallBacksChecker implements HRDRendererCallBacks {

    MyOtherCallBacksChecker() {
    }

    @Override
    public void callback_keyboardInput(KeyboardInput k, Object client) {
    }

    @Override
    public void callback_pointInputDeviceStateChanged(PointInputDeviceState pids, Object client) {
    }

    @Override
    public void callback_shapeInputDeviceStateChanged(ShapeInputDeviceState sids, Object client) {
    }

    @Override
    public void callback_closingBeforeLastOGL() {
    }

    @Override
    public void callback_closingAfterWindowsClosed() {
    }

    @Override
    public void callback_mouseClicked(MouseEvent e, Projector p) {
    }

    @Override
    public void callback_mouseEntered(MouseEvent e, Projector p) {
    }

    @Override
    public void callback_mouseExited(MouseEvent e, Projector p) {
    }

    @Override
    public void callback_mousePressed(MouseEvent e, Projector p) {
    }

    @Override
    public void callback_mouseReleased(MouseEvent e, Projector p) {
    }

    @Override
    public void callback_mouseMoved(MouseEvent e, Projector p) {
    }

    @Override
    public void callback_mouseDragged(MouseEvent e, Projector p) {
    }

    @Override
    public boolean callback_needToRepaintOverlay(Projector p) {
      return false;
    }

    @Override
    public void callback_oglPaintOverlay(GL gl, Projector p) {
    }
    /**
     * Counts calls to callback_oncePerFrame; tiles are created only while it is 0, so the pattern
     * is built once and then left alone.
     */
    int frameCount = 0;
    @Override
    public void callback_oncePerFrame() {
      Color bg = Color.WHITE;
      Color fg = Color.GRAY;
      // Four 128x128 tiles filled with the background colour are placed 1000 units apart, with
      // 1100 as the next two affine arguments, forming a 2x2 block behind the small tiles.
      if (frameCount == 0) {
        {
        Tile tt = hrd.stateManager.opCreateTileAutogenerateId(128, 128, 0);
        BufferedImage b = tt.createCompatibleBufferedImage(128, 128);
        Graphics2D g = b.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, 128, 128);
        tt.opUpdateContents(0, 0, b, 0);
        tt.opSetAff(0, 0, 1100f, 1100f, 0);
        tt.opSetVisibility(true);
        }
        {
        Tile tt = hrd.stateManager.opCreateTileAutogenerateId(128, 128, 0);
        BufferedImage b = tt.createCompatibleBufferedImage(128, 128);
        Graphics2D g = b.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, 128, 128);
        tt.opUpdateContents(0, 0, b, 0);
        tt.opSetAff(1000, 0, 1100f, 1100f, 0);
        tt.opSetVisibility(true);
        }
        {
        Tile tt = hrd.stateManager.opCreateTileAutogenerateId(128, 128, 0);
        BufferedImage b = tt.createCompatibleBufferedImage(128, 128);
        Graphics2D g = b.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, 128, 128);
        tt.opUpdateContents(0, 0, b, 0);
        tt.opSetAff(0, 1000, 1100f, 1100f, 0);
        tt.opSetVisibility(true);
        }
        {
        Tile tt = hrd.stateManager.opCreateTileAutogenerateId(128, 128, 0);
        BufferedImage b = tt.createCompatibleBufferedImage(128, 128);
        Graphics2D g = b.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, 128, 128);
        tt.opUpdateContents(0, 0, b, 0);
        tt.opSetAff(1000, 1000, 1100f, 1100f, 0);
        tt.opSetVisibility(true);
        }
        // 40 columns by 50 rows of 15-unit grey squares spaced 30 apart, with odd rows shifted
        // right by 15, so grey and white alternate like a chessboard. For example, x=1, y=1 lands
        // at (45, 15), and the pattern spans 0..1200 by 0..750.
        for(int x=0;x<40;x++)
          for(int y=0;y<50;y++) {
          Tile t = hrd.stateManager.opCreateTileAutogenerateId(32, 32, 2);
          BufferedImage b = t.createCompatibleBufferedImage(32,32);
          Graphics2D g = b.createGraphics();
          g.setColor(fg);
          // Graphics2D clips the 64x64 fill to the 32x32 image, so the whole tile is grey.
          g.fillRect(0, 0, 64, 64);
          t.opUpdateContents(0, 0, b, 0);
          t.opSetAff(x*30 + (y%2)*15,  y*15, 15f, 15f, 0);
          t.opSetVisibility(true);
        }
      }
      frameCount++;
    }

  }

  /**
   * Ignores input just like the checker callbacks; on the first frame it builds only the 2x2 block
   * of large tiles, filled grey here.
   */
  private static class MyOtherCallBacksWhite implements HRDRendererCallBacks {

    MyOtherCallBacksWhite() {
    }

    @Override
    public void callback_keyboardInput(KeyboardInput k, Object client) {
    }

    @Override
    public void callback_pointInputDeviceStateChanged(PointInputDeviceState pids, Object client) {
    }

    @Override
    public void callback_shapeInputDeviceStateChanged(ShapeInputDeviceState sids, Object client) {
    }

    @Override
    public void callback_closingBeforeLastOGL() {
    }

    @Override
    public void callback_closingAfterWindowsClosed() {
    }

    @Override
    public void callback_mouseClicked(MouseEvent e, Projector p) {
    }

    @Override
    public void callback_mouseEntered(MouseEvent e, Projector p) {
    }

    @Override
    public void callback_mouseExited(MouseEvent e, Projector p) {
    }

    @Override
    public void callback_mousePressed(MouseEvent e, Projector p) {
    }

    @Override
    public void callback_mouseReleased(MouseEvent e, Projector p) {
    }

    @Override
    public void callback_mouseMoved(MouseEvent e, Projector p) {
    }

    @Override
    public void callback_mouseDragged(MouseEvent e, Projector p) {
    }

    @Override
    public boolean callback_needToRepaintOverlay(Projector p) {
      return false;
    }

    @Override
    public void callback_oglPaintOverlay(GL gl, Projector p) {
    }
    int frameCount = 0;
    /**
     * Holds the most recently created tile; each block below overwrites it.
     */
    Tile tt;
    int x=0;
    @Override
    public void callback_oncePerFrame() {
      if (frameCount == 0) {
        {
        tt = hrd.stateManager.opCreateTileAutogenerateId(128, 128, 0);
        BufferedImage b = tt.createCompatibleBufferedImage(128, 128);
        Graphics2D g = b.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 128, 128);
        tt.opUpdateContents(0, 0, b, 0);
        tt.opSetAff(0, 0, 1100f, 1100f, 0);
        tt.opSetVisibility(true);
        }
        {
        tt = hrd.stateManager.opCreateTileAutogenerateId(128, 128, 0);
        BufferedImage b = tt.createCompatibleBufferedImage(128, 128);
        Graphics2D g = b.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 128, 128);
        tt.opUpdateContents(0, 0, b, 0);
        tt.opSetAff(0, 1000, 1100f, 1100f, 0);
        tt.opSetVisibility(true);
        }
        {
        tt = hrd.stateManager.opCreateTileAutogenerateId(128, 128, 0);
        BufferedImage b = tt.createCompatibleBufferedImage(128, 128);
        Graphics2D g = b.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 128, 128);
        tt.opUpdateContents(0, 0, b, 0);
        tt.opSetAff(1000, 0, 1100f, 1100f, 0);
        tt.opSetVisibility(true);
        }
        {
        tt = hrd.stateManager.opCreateTileAutogenerateId(128, 128, 0);
        BufferedImage b = tt.createCompatibleBufferedImage(128, 128);
        Graphics2D g = b.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 128, 128);
        tt.opUpdateContents(0, 0, b, 0);
        tt.opSetAff(1000, 1000, 1100f, 1100f, 0);
        tt.opSetVisibility(true);
        }
      }
      frameCount++;
    }

  }


  /**
   * Blocks the calling thread, polling the device and redrawing until it has one press per
   * calibration point. It then overwrites
   * projectorConfig.mDESKcornersOfProjectorLimitClockwiseInWOGL; the result is passed back only
   * through that field.
   */
  public static void calibrate(ProjectorConfig projectorConfig, PointInputDevice pid)
  throws Exception {


    //Show window for projector
    //Loop: show each of the calibration points ogl and wait for input from tablet

    final int nCalibPoints = getmWOGLcalibPointsClockwise().length;
    // The window's renderer draws the cross for the current pointN, so the window must exist
    // before the loop starts advancing it.
    Frame frame = Projector.createOGLWindow(projectorConfig, new MyGLRendererForCalibrate(), null);
    final GLCanvas canvas = (GLCanvas)frame.getComponent(0);
    // Regaining focus triggers a repaint of the current cross.
    canvas.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e)
      {
        canvas.repaint();
      }
    });
    // Pauses this thread for two seconds before the first cross is drawn and the device is polled.
    Thread.currentThread().sleep(2000);
    Matrix mDESKcalibrationPoints[];
    mDESKcalibrationPoints = new Matrix[nCalibPoints];
    for(pointN=0;pointN<nCalibPoints;pointN++) {
      canvas.display();
      canvas.swapBuffers();
      // First wait for release, so a button still held from the previous point is not recorded
      // again. The loop exits at once if no button is down or the device state is unknown.
      do {
        pid.updateState();
        canvas.display();
        canvas.swapBuffers();
      } while (pid.state.positionAndButtonsKnown && pid.state.buttons != 0);
      // Then wait for a press with a known position; the device state at that moment is recorded.
      // Every pass redraws so the cross stays on screen while polling.
      do {
        pid.updateState();
        canvas.display();
        canvas.swapBuffers();
      } while (!pid.state.positionAndButtonsKnown || pid.state.buttons == 0);
      // Stores the DESK position as a homogeneous (x, y, 1) matrix, matching the third coordinate
      // of the WOGL points.
      mDESKcalibrationPoints[pointN] = JOGLHelper.getMFromD(pid.state.DESKx, pid.state.DESKy, 1);
    }
    frame.dispose();
    // Fits the matrix from the nine WOGL points to the nine recorded DESK points. Index i in both
    // arrays must refer to the same point, which holds because both follow pointN order.
    Matrix mWOGLtoDESK = JOGLHelper.getPlaneToPlaneHomogMatrixFromN2hmPointCorrespondances(getmWOGLcalibPointsClockwise(), mDESKcalibrationPoints, mDESKcalibrationPoints.length);

    // Maps the WOGL corner points through the fitted matrix and stores them in the config.
    projectorConfig.mDESKcornersOfProjectorLimitClockwiseInWOGL = JOGLHelper.applyMatrixToSetOfMatrices(mWOGLtoDESK, ProjectorTransforms.getmWOGLcornersClockwise());
  }


  /**
   * Blocks the caller for 60 seconds; with an empty list it opens no windows but still sleeps.
   */
  public static void showGrid(List<ProjectorConfig> projectorConfigs)
  throws Exception {

    //Show a pixel grid on each projector for a minute, then close the windows
    List<Frame> frames = new LinkedList<Frame>();
    for(ProjectorConfig projectorConfig : projectorConfigs)
    {
      MyGLRendererForGrid g = new MyGLRendererForGrid();
      Frame frame = Projector.createOGLWindow(projectorConfig, g, null);
      final GLCanvas canvas = (GLCanvas)frame.getComponent(0);
      canvas.addFocusListener(new FocusAdapter() {
        public void focusGained(FocusEvent e)
        {
          canvas.display();
        }
      });
      // The grid renderer spaces its lines by these pixel counts; until this call it uses 20x20.
      g.setWidthAndHeight(frame.getWidth(), frame.getHeight());
      canvas.display();
      canvas.swapBuffers();
      frames.add(frame);
    }
    // Windows stay up for 60 seconds on this thread, then all are disposed together.
    Thread.currentThread().sleep(60000);
    for(Frame frame : frames) {
      frame.dispose();
    }
  }








  /**
   * Used by both renderers only for error checks through JOGLHelper.oglThrowExceptionIfError.
   */
  private static GLU glu = new GLU();

  /**
   * Draws a cross at the current calibration point.
   *
   */
  private static class MyGLRendererForCalibrate implements GLEventListener {
    MyGLRendererForCalibrate() {
    }
    public void init(GLAutoDrawable drawable) {
      GL gl = drawable.getGL();
      // A swap interval of 1 ties buffer swaps to the display refresh.
      gl.setSwapInterval(1);
      gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
      gl.glShadeModel(GL.GL_FLAT);
      JOGLHelper.oglThrowExceptionIfError(gl,glu);
    }
    public void reshape(GLAutoDrawable drawable,int x,int y,int width,int height) {
      GL gl = drawable.getGL();
      gl.glMatrixMode(GL.GL_PROJECTION);
      gl.glLoadIdentity();
      // Near plane 1 with bounds of plus or minus 1 means a vertex at eye z = -1 with w = 1 keeps
      // its x and y unchanged in normalized device coordinates.
      gl.glFrustum(-1.0,1.0,-1.0,1.0,1.0,60.0);
      gl.glMatrixMode(GL.GL_MODELVIEW);
      gl.glLoadIdentity();
      JOGLHelper.oglThrowExceptionIfError(gl,glu);
    }
    public void display(GLAutoDrawable drawable) {
      GL gl = drawable.getGL();
      gl.glColor3f(0f, 0f, 0f);
      gl.glClear(GL.GL_COLOR_BUFFER_BIT);
      gl.glColor3f(1f, 1f, 1f);

      // Transforms the current calibration point into TOGL space as a four-component homogeneous
      // vector; pointN must index one of the nine points here.
      double[] dTOGLp = JOGLHelper.getDFromM(ProjectorTransforms.mWOGLtoTOGL.times(getmWOGLcalibPointsClockwise()[pointN]));
      double d;
      // Arm offset divided by the point's w component; with w = 1 each arm reaches 0.1 units from
      // the centre.
      d=0.1/dTOGLp[3];
      // Four segments that share the centre vertex form a plus sign, one segment per direction.
      gl.glBegin(GL.GL_LINES);
      gl.glVertex4d(dTOGLp[0], dTOGLp[1], dTOGLp[2], dTOGLp[3]);
      gl.glVertex4d(dTOGLp[0]+d, dTOGLp[1], dTOGLp[2], dTOGLp[3]);
      gl.glEnd();
      gl.glBegin(GL.GL_LINES);
      gl.glVertex4d(dTOGLp[0], dTOGLp[1], dTOGLp[2], dTOGLp[3]);
      gl.glVertex4d(dTOGLp[0]-d, dTOGLp[1], dTOGLp[2], dTOGLp[3]);
      gl.glEnd();
      gl.glBegin(GL.GL_LINES);
      gl.glVertex4d(dTOGLp[0], dTOGLp[1], dTOGLp[2], dTOGLp[3]);
      gl.glVertex4d(dTOGLp[0], dTOGLp[1]+d, dTOGLp[2], dTOGLp[3]);
      gl.glEnd();
      gl.glBegin(GL.GL_LINES);
      gl.glVertex4d(dTOGLp[0], dTOGLp[1], dTOGLp[2], dTOGLp[3]);
      gl.glVertex4d(dTOGLp[0], dTOGLp[1]-d, dTOGLp[2], dTOGLp[3]);
      gl.glEnd();
      JOGLHelper.oglThrowExceptionIfError(gl,glu);

    }
    public void displayChanged(GLAutoDrawable drawable,boolean modeChanged,boolean deviceChanged) {
    }
  }
  /**
   * Draws grid lines every 5 pixels, thicker every 50 pixels.
   *
   */
  private static class MyGLRendererForGrid implements GLEventListener {
    MyGLRendererForGrid() {
    }
    /**
     * Window size in pixels used to space the lines; the defaults of 20 apply until
     * setWidthAndHeight is called.
     */
    int w=20;
    int h=20;
    public void setWidthAndHeight(int width, int height) {
      w=width;
      h=height;
    }
    public void init(GLAutoDrawable drawable) {
      GL gl = drawable.getGL();
      gl.setSwapInterval(1);
      gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
      gl.glShadeModel(GL.GL_FLAT);
      JOGLHelper.oglThrowExceptionIfError(gl,glu);
    }
    public void reshape(GLAutoDrawable drawable,int x,int y,int width,int height) {
      GL gl = drawable.getGL();
      gl.glMatrixMode(GL.GL_PROJECTION);
      gl.glLoadIdentity();
      gl.glFrustum(-1.0,1.0,-1.0,1.0,1.0,60.0);
      gl.glMatrixMode(GL.GL_MODELVIEW);
      gl.glLoadIdentity();
      JOGLHelper.oglThrowExceptionIfError(gl,glu);
    }
    public void display(GLAutoDrawable drawable) {
      GL gl = drawable.getGL();
      gl.glClear(GL.GL_COLOR_BUFFER_BIT);
      gl.glColor3f(1f, 1f, 1f);
      // Vertical lines every 5 pixels, 3 wide at multiples of 50 and 1 wide otherwise; the width
      // is set before glBegin because GL ignores it inside a begin/end pair.
      for(int x=0;x<w;x+=5) {
        if (x %50 == 0)
          gl.glLineWidth(3f);
        else
          gl.glLineWidth(1f);
        // Converts a pixel column to the -1..1 range: with w = 1000, x = 50 gives -0.9. A z of -1
        // puts the line on the near plane, where the reshape frustum leaves x and y unchanged.
        double oglx = -1+((x*2.0)/w);
        gl.glBegin(GL.GL_LINES);
        gl.glVertex4d(oglx, -1, -1, 1);
        gl.glVertex4d(oglx, 1, -1, 1);
        gl.glEnd();
      }
      // Horizontal lines with the same spacing and widths; y counts up from the bottom edge, since
      // ogly = -1 is the bottom.
      for(int y=0;y<h;y+=5) {
        if (y %50 == 0)
          gl.glLineWidth(3f);
        else
          gl.glLineWidth(1f);
        double ogly = -1+((y*2.0)/h);
        gl.glBegin(GL.GL_LINES);
        gl.glVertex4d(-1, ogly, -1, 1);
        gl.glVertex4d(1, ogly, -1, 1);
        gl.glEnd();
      }
      JOGLHelper.oglThrowExceptionIfError(gl,glu);

    }
    public void displayChanged(GLAutoDrawable drawable,boolean modeChanged,boolean deviceChanged) {
    }
  }




  /**
   * Builds a new array of nine homogeneous points (x, y, 1) on a 3x3 grid at -0.75, 0 and 0.75 in
   * each axis, stored row by row. The index is 3*row + column, with rows starting at y = -0.75 and
   * columns at x = -0.75; for example, index 5 is (0.75, 0, 1). calibrate and the calibration
   * renderer both rely on this order and count.
   */
  public static Matrix[] getmWOGLcalibPointsClockwise() {
    Matrix[] mWOGLcalibPoints;
    double l1,l2,l3,h1,h2,h3;
    mWOGLcalibPoints= new Matrix[9];
    l1 = -0.75;
    l2 = l1 + 0.75;
    l3 = l2 + 0.75;
    h1 = -0.75;
    h2 = h1 + 0.75;
    h3 = h2 + 0.75;
    mWOGLcalibPoints[0] = JOGLHelper.getMFromD(new double[]{l1,h1,1});
    mWOGLcalibPoints[1] = JOGLHelper.getMFromD(new double[]{l2,h1,1});
    mWOGLcalibPoints[2] = JOGLHelper.getMFromD(new double[]{l3,h1,1});
    mWOGLcalibPoints[3] = JOGLHelper.getMFromD(new double[]{l1,h2,1});
    mWOGLcalibPoints[4] = JOGLHelper.getMFromD(new double[]{l2,h2,1});
    mWOGLcalibPoints[5] = JOGLHelper.getMFromD(new double[]{l3,h2,1});
    mWOGLcalibPoints[6] = JOGLHelper.getMFromD(new double[]{l1,h3,1});
    mWOGLcalibPoints[7] = JOGLHelper.getMFromD(new double[]{l2,h3,1});
    mWOGLcalibPoints[8] = JOGLHelper.getMFromD(new double[]{l3,h3,1});
    return mWOGLcalibPoints;
  }



}
