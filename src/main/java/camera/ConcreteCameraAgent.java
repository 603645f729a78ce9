package camera;

import casa.CASAProcess;
import casa.PerformDescriptor;
import casa.abcl.ParamsMap;
import casa.ui.AbstractInternalFrame;
import casa.ui.AgentUI;
import casa.ui.StandardOutAgentUI;
import casa.util.CASAUtil;

import com.googlecode.javacpp.Loader;
import com.googlecode.javacpp.Pointer;
import com.googlecode.javacv.CanvasFrame;
import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_imgproc;
import com.googlecode.javacv.cpp.opencv_objdetect;

import static com.googlecode.javacv.cpp.opencv_core.*;
import static com.googlecode.javacv.cpp.opencv_imgproc.cvHoughLines2;

import java.awt.Toolkit;
import java.nio.ByteBuffer;

/**
 * These agents receive requests to find an object with a particular color,
 * perform the color detection, harvest necessary information about the
 * detected object from the blob, and report the results to the
 * requesting agent. The color detection is done using OpenCV, extracting
 * the shape from a colored blob.
 * 
 *
 * NOTE: This class makes use of the JavaCV wrapper for OpenCV.
 */
public class ConcreteCameraAgent extends AbstractCameraAgent {
	
	private FrameGrabber grabber;
	private CanvasFrame frame;
	private int width;
	private int height;
	private int widthstep;
	private int centerX;
	private int centerY;

	private static enum Shapes {
		/**
		 * upperPixelThreashhold is a matched-pixel count checked after each pass. upperPixelLimit
		 * caps the pixel count at which loosening continues.
		 */
		triangle   (200, 15000),
		circle     (150, 10000);
		
		int upperPixelThreashhold;
		int upperPixelLimit;
		Shapes(int upperPixThreshhold, int upperPixLimit) {
			upperPixelThreashhold = upperPixThreshhold;
			upperPixelLimit = upperPixLimit;
		}
	};

	private int calibrationRadius = 10;
	private ByteBuffer imageBuff;
	private ByteBuffer bnwBuff;
	private IplImage inputImage;
	private IplImage bnwImage;
	private String displayColor = "all";
	private boolean isRunning = false;
	private CvScalar lastCalibration = CV_RGB(255, 0, 0);
	private final int lowerPixelThreashhold = 5;
	private final double colorThreshholdLower = 0.95;
	static final int intensityMatch = 120;

	/**
	 * Registers the CASA functions available to CasaLisp and loads the
	 * OpenCV native libraries.
	 */
	static {
		createCasaLispOperators(ConcreteCameraAgent.class);
		Loader.load(opencv_objdetect.class);
	}

	/**
	 * constructor for camera agent..
	 * Initializes the camera on the system.
	 * @param params parameters of the constructor
	 * @param ui The User Interface for the Camera Agent.
	 * @throws Exception
	 */
	public ConcreteCameraAgent(ParamsMap params, AgentUI ui) throws Exception {
		super(params,ui);
		try {
			// Camera 1 is tried only when camera 0 throws. If both fail, camera 0's exception is
			// the one reported.
			initCamera(0); // camera number may vary among computers
		} catch (Exception e) {
			try {
				initCamera(1);
			} catch (Exception e1) {
				// report the failure of the first camera
				throw e; 
			}
		}
		if (!isRunning)
			throw new Exception("Failed to iniialize camera");
	}

	private void initCamera(int cameraNumber) throws FrameGrabber.Exception {
		long timer = System.currentTimeMillis();
		grabber = FrameGrabber.createDefault(cameraNumber);
		grabber.start();
		// One frame is grabbed here only to learn the size and row stride, which size bnwImage and
		// place the centre used for calibration. A camera that starts but cannot grab is released.
		try {
			inputImage = grabber.grab();
		} catch (FrameGrabber.Exception e) {
			releaseCamera();
			throw e;
		}
		CvSize size = cvGetSize(inputImage);
		// bnwImage has one 8-bit channel, so its widthStep differs from inputImage's.
		bnwImage = cvCreateImage(size, IPL_DEPTH_8U, 1);
		width = grabber.getImageWidth();
		height = grabber.getImageHeight();
		widthstep = inputImage.widthStep();
		centerX = width / 2;
		centerY = height / 2;
		isRunning = true;
		System.out.println("Camera Successfully Initialized After: "
				+ (System.currentTimeMillis()- timer) + "ms");
	}
	
	@Override
	public void initializeAfterRegistered(boolean isRegistered) {
		super.initializeAfterRegistered(isRegistered);
		frame = new CanvasFrame("Webcam Test",
				CanvasFrame.getDefaultGamma() / grabber.getGamma());
		// The frame stays hidden; its content pane is shown as a tab in the agent UI instead.
		frame.setVisible(false);
		frame.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
		frame.showImage(inputImage);
		// Draw camera display in the "Frame" tab of the primaryUI
		if (primaryUI != null && primaryUI instanceof AbstractInternalFrame) {
			AbstractInternalFrame ui = (AbstractInternalFrame) primaryUI;
			ui.putTab("Frame", frame.getContentPane());
			ui.setSize(width,height);
		}
	}

	/**
	 * Releases the camera and reclaims the resources.
	 */
	public void releaseCamera() {
		// Each release step has its own try, so one failure does not skip the rest.
		try {
			grabber.stop();
		} catch (FrameGrabber.Exception e) {
			System.out.println("Frame grabber stop and deallocate failed");
			e.printStackTrace();
		}
		try {
			grabber.release();
		} catch (Throwable e) { }
		try {
			bnwImage.release();
		} catch (Throwable e) { }
	}

	@Override
	public void pendingFinishRun() {
		releaseCamera();
		// Clearing isRunning makes later updateColorData calls report not-found instead of
		// grabbing from the released grabber.
		isRunning = false;
		super.pendingFinishRun();
	}
	
	/**
	 * Detects an object of a given type and color, and updates the
	 * x,y location within the image for that object.  The camera
	 * (and the hardware as a whole) is assumed to stay in the same
	 * position during the whole of the agent lifetime.
	 * @param shape  the type of object ("triangle" or "circle")
	 * @param color  expected color of the object (e.g., red, blue)
	 */
	@Override
	protected void updateColorData(String shape, String color) {
		Shapes lookingForShape;
		if(shape.equalsIgnoreCase("triangle")) lookingForShape = Shapes.triangle;
		else if(shape.equalsIgnoreCase("circle")) lookingForShape = Shapes.circle;
		else {
			println("error", "ConcreteCameraAgent.updateColorData(): don't know shape "+shape);
			return;
		}
		double colorMatch = 0.999;
		
		int colorInt = colorMap.get(color);
		int red = red(colorInt);
		int green = green(colorInt);
		int blue = blue(colorInt);
		try {
			if(!isRunning) {
				println("camera5", "Cannot perform a frame grab in function updateColorData(String color) : Camera is not running, Agent may be closing");
				// (-1, -1, -1) marks the colour as not found. Every failure path stores it.
				colorData.get(color).update(-1,-1,-1);
				return;
			}
			inputImage = grabber.grab();
		} catch (FrameGrabber.Exception e) {
			println("camera9", "Failed on frame grab in function updateColorData(String color)", e);
			colorData.get(color).update(-1,-1,-1);
			return;
		}
		imageBuff = inputImage.getByteBuffer();
		bnwBuff = bnwImage.getByteBuffer();
		// clear() resets the position to 0, so the following put of an equally sized zeroed buffer
		// overwrites every byte exactly once.
		bnwBuff.clear();

		// Clear the buffer
		bnwBuff.put(ByteBuffer.allocate(bnwBuff.capacity()));
		
		long timer = System.currentTimeMillis();
		long timeLimit = timer + 1000;
		
		int numpix = 0;
		int pixelVal[] = new int[3];
		boolean goodMatch = false;
		
		ColorData colorDatum = null;
		int oneMoreTime=0;
		// Loosen the color match step by step until a shape is found or a limit is reached
		while(!goodMatch && numpix < lookingForShape.upperPixelLimit && colorMatch >= colorThreshholdLower  &&  System.currentTimeMillis() < timeLimit) {
			numpix =0;
			for (int  j= 0; j < height&&System.currentTimeMillis() < timeLimit; j++) {
				// Pixels are read as 3-byte BGR triples, so i always points at the red byte, i-1
				// at green and i-2 at blue, and x = i/3 (i = 2 gives x = 0, i = 5 gives x = 1).
				// Rows are addressed with widthstep rather than width*3 because a row may carry
				// padding bytes.
				for (int i = 2; i < width*3; i+=3) {
					int x = i/3, y = j;
					pixelVal[0] = imageBuff.get(i+j*widthstep);
					pixelVal[1] = imageBuff.get(i-1+j*widthstep);
					pixelVal[2] = imageBuff.get(i-2+j*widthstep);
					// Java bytes are signed, so bytes above 127 read as negative; adding 256 maps
					// them back into 0..255 (-1 becomes 255).
					if(pixelVal[0]<0) pixelVal[0] += 256;
					if(pixelVal[1]<0) pixelVal[1] += 256;
					if(pixelVal[2]<0) pixelVal[2] += 256;

					int bnwWidthStep = bnwImage.widthStep();
					boolean isMatchingPixel = colorMatch(pixelVal, colorMatch, red, green, blue);

					if (isMatchingPixel) {
						try {bnwBuff.put(x+y*bnwWidthStep,(byte)255);} catch(Throwable e) {}
						numpix++;
					}
				}
			}
			// Fewer than lowerPixelThreashhold matching pixels ends the search with no shape, even
			// though looser thresholds remain.
			if(numpix<lowerPixelThreashhold) {
				break;
			}
			else if(oneMoreTime <= 0) { // do the above one more for successful hits above upperPixelThreashhold
				long timer2 = System.currentTimeMillis();
				// Shape detection runs on the black and white image built so far, so it sees every
				// pixel matched at this threshold or a stricter one.
				if(lookingForShape == Shapes.triangle){
					colorDatum = getTriangle(color, inputImage);
				} else if(lookingForShape == Shapes.circle){
					colorDatum = getCircle(color, inputImage);
				}
				if(colorDatum != null){
					println("camera5", "getting a " + shape + " took "+(System.currentTimeMillis()-timer2)+"ms");
					goodMatch=true;
				} 
				if(goodMatch) break;
			}
			if(numpix > lookingForShape.upperPixelThreashhold) {
				--oneMoreTime;
			}
			colorMatch -= 0.006;
		}
		println("camera5", "color detection loop took for a "+shape+": "+(System.currentTimeMillis()-timer)+"ms, hits: "+numpix+" ("+colorDatum+')');
			
		if(colorDatum == null) {
			String reason;
			// The reasons are checked in the same order as the loop's exit conditions.
			if(numpix >= lookingForShape.upperPixelLimit)
				reason  = "numpix{" + numpix + "} >= lookingForShape.upperPixelLimit{" + lookingForShape.upperPixelLimit + "}";
			else if(!(colorMatch >= colorThreshholdLower)) {
				reason = "colorMatch{"+colorMatch+"}<colorThreshholdLower{"+colorThreshholdLower+"}";
			}
			else if(System.currentTimeMillis()>=timeLimit) reason = "System.currentTimeMillis()>timeLimit";
			else reason = "Unknown";
			println("camera9", "Can't find " + shape 
					+ " due to reason: " + reason);
			colorData.get(color).update(-1,-1,-1);
		} else if(lookingForShape == Shapes.circle){
			// The goal zones are the middle third horizontally and within 50 px of the top or
			// bottom, matching drawGoalAreas. At width 640 the circle's x must be strictly between
			// 213 and 426.
			int goalLengthX = width/3;
			int goalLengthY = 50;
			if(colorDatum.x > goalLengthX && colorDatum.x < (goalLengthX*2)) {
				if(colorDatum.y < goalLengthY || colorDatum.y > (height - goalLengthY)) {
					// The beeps and their 600 ms of sleeps run off the detection thread so the
					// caller is not delayed.
					new Thread() { // beep on a separate thread
						@Override
						public void run() {
							Toolkit.getDefaultToolkit().beep();
							CASAUtil.sleepIgnoringInterrupts(300, null);  
							Toolkit.getDefaultToolkit().beep();
							CASAUtil.sleepIgnoringInterrupts(300, null); 
							Toolkit.getDefaultToolkit().beep();
						}
					}.start();				
				}
			}
		}

		refreshDisplayedImage(color);
		
		long runtime = System.currentTimeMillis() - timer;

		println("camera6", "color detection took for a " + shape + ": " + runtime + "ms, hits: "
				+ numpix + " ("+colorDatum+')');
		
		if(runtime > 1000) {
			println("camera5", "Camera searchtime took "+runtime+"ms in function updateColorData(String color)");
		}

	}

	/**
	 * Sets the image to display on the camera agent frame window.
	 * 
	 * @param color
	 *          "all" for the camera image, anything else for the black and white image.
	 */
	@Override
	public void performSetImageToDisplay(String color) {
		// This takes effect at the next refreshDisplayedImage.
		displayColor = color;
	}

	/**
	 * This redraws the internal displayed frame, making sure all of the markings
	 * that we want are visible.
	 * 
	 * Normally it will show the last image fetched from the camera, but if the
	 * display color is not "all" then it shows the 'black and white' image
	 * for that last fetch instead.
	 * 
	 * In addition, we draw the box which the user should use  to calibrate colors
	 * as well as the goal areas.
	 * 
	 * @param color	not used; the displayed image is chosen by the display color
	 */
	protected void refreshDisplayedImage(String color) {
		if(frame==null)
			return;

		if(displayColor.equals("all")) {
			// The marks are drawn into the image buffers themselves; bnwImage is cleared and
			// inputImage replaced on the next detection.
			drawGoalAreas(inputImage);
			drawCalibrationArea(inputImage);
			frame.showImage(inputImage);
		} else{
			drawGoalAreas(bnwImage);
			drawCalibrationArea(bnwImage);
			frame.showImage(bnwImage);
		}
	}

	/**
	 * Draws the goal areas onto the image
	 * @param img the one of the global images to draw onto
	 */
	protected void drawGoalAreas(IplImage img) {  // only called from refreshDisplayedImage
		int goalLengthX = width/3;
		int goalLengthY = 50;
		//draw box around goal zone
		cvDrawRect(img,new CvPoint(goalLengthX, 0),
				new CvPoint(goalLengthX*2, goalLengthY), CV_RGB(255, 255, 0), 4, 4, 0);
		cvDrawRect(img,new CvPoint(goalLengthX, height-goalLengthY),
				new CvPoint(goalLengthX*2, height), CV_RGB(0, 0, 255), 4, 4, 0);
	}

	/**
	 * Draws the calibration rectangle onto the image
	 * @param img the one of the global images to draw onto
	 */
	protected void drawCalibrationArea(IplImage img) {  // only called from refreshDisplayedImage
		//draw box for center region for calibration
		int lowerX = centerX - calibrationRadius;
		int upperX = centerX + calibrationRadius;
		int lowerY = centerY - calibrationRadius;
		int upperY = centerY + calibrationRadius;
		cvDrawRect(img,new CvPoint(lowerX, lowerY),
				new CvPoint(upperX, upperY), lastCalibration, 4, 4, 0);
	}

	/**
	 * Performs color calibration of the specified color.
	 * @param color
	 * @return a PerformDescriptor whose content is the averaged "red,green,blue"
	 */
	@Override
	public synchronized PerformDescriptor performColorCalibration(String color){
		IplImage grabbedImage = null;
		try {
			grabbedImage = grabber.grab();
		} catch (FrameGrabber.Exception e1) {
			println("camera9", "Error getting the image from the webcam", e1);
			// On a failed grab the result has status -1 and content "0,0,0", and colorMap is left
			// unchanged.
			PerformDescriptor ret = new PerformDescriptor(-1);
			ret.put("content", 0 + "," + 0 + ","	+ 0);
			return ret;	 
		}

		ByteBuffer imageBuff = grabbedImage.getByteBuffer();

		//iterates through the internal image to average out its color
		long red = 0;
		long green = 0;
		long blue = 0;
		long rByte;
		long bByte;
		long gByte;
		int count = 0;
		// x is a byte offset (pixel * 3). With radius 10, the inclusive bounds average 21 x 21 =
		// 441 pixels, so count is never zero while the radius is non-negative.
		int lowerX = (centerX - calibrationRadius) * 3;
		int upperX = (centerX + calibrationRadius) * 3;
		int lowerY = centerY - calibrationRadius;
		int upperY = centerY + calibrationRadius;
		for(int x = lowerX; x <= upperX; x+=3) //iterate over calib data points
			for(int y = lowerY; y <= upperY; y++) {
				int index = x+y*widthstep;
				// The BGR byte order puts red at +2 and blue at +0.
				int redt = imageBuff.get(index+2);
				int greent = imageBuff.get(index+1);
				int bluet = imageBuff.get(index);
				if(redt<0)
					rByte = redt + 256;
				else
					rByte = redt;
				if(greent < 0)
					gByte = greent + 256;
				else
					gByte = greent;
				if(bluet < 0)
					bByte = bluet + 256;
				else
					bByte = bluet;
				red += rByte;
				green += gByte;
				blue += bByte;
				count++;
			}
		red /= count;
		green /= count;
		blue /= count;

		colorMap.put(color,(int)red,(int)green,(int)blue);
		// This colour is used to draw the calibration box, showing what was last sampled.
		lastCalibration = CV_RGB(red, green, blue);
		final String message = "Calibrated colour " + color + " by screen average:"
				+red+" " + green +" " + blue;
		System.out.println(message);
		println("camera", message);
		PerformDescriptor ret = new PerformDescriptor();
		ret.put("content", red + "," + green + "," + blue);
		refreshDisplayedImage(color);
		return ret;
	}


	private boolean matches(float x1, float y1, float x2, float y2){
		// Both coordinates must be within 10% of the second point's. The tolerance is relative, so
		// it is tighter near the origin, and when x2 or y2 is 0 nothing can match.
		if(x1 < 1.1*x2 && x1 > 0.9*x2){
			if(y1 < 1.1*y2 && y1 > 0.9*y2){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Determins if two length are close enough (sum-of-squares) to be the same
	 * @param l1 first length
	 * @param l2 second length
	 * @return a boolean whether the two lengths are the same
	 */
	private boolean sameLength(double l1, double l2){
		// The inputs are squared lengths; 1.21 and 0.81 are 1.1² and 0.9², so the actual lengths
		// must agree within about 10%.
		if(l2 <= 1.21*l1 && l2 >= 0.81*l1){
			return true;
		}
		return false;
	}
	
	/**
	 * Determines whether the base of a potential triangle has a wrong length
	 * relative to its side. Both lengths are squared.
	 * 
	 * @param l1 the squared length of the side of the potential triangle
	 * @param l3 the squared length of the base of the potential triangle
	 * @return 0 for a good ratio, -1 if the base is too short, 1 if the base is too long 
	 */
	private int smallerLength(double l1, double l3){
		// 0.36 and 0.16 are 0.6² and 0.4². With a side of 100 px (l1 = 10000), the base must lie
		// between 40 and 60 px.
		if(l3 > 0.36*l1) return 1;
		if( l3 < 0.16*l1) return -1;
		return 0;
	}

	/**
	 * Sees if a certain color is similar to the color of the values
	 * 
	 * @param pixelColor
	 *          the value of the pixels for that color
	 * @param colorMatch
	 *          the cosine threshold above which the colors match
	 * @param R
	 *          Red threshold of the color or the color you are trying to find
	 * @param G
	 *          Green threshold of the color or the color you are trying to find
	 * @param B
	 *          Blue threshold of the color or the color you are trying to find
	 * @return true if the pixel matches the color
	 */
	public boolean colorMatch(int[] pixelColor, double colorMatch, int R, int G,
			int B) {
		//for ignoring the dark and bright white pixel spots
		if(pixelColor[0]<50&&pixelColor[1]<50&&pixelColor[2]<50 || 
				pixelColor[0]>170&&pixelColor[1]>170&&pixelColor[2]>170){
			return false;
		}
		//pixelColor is the sampled pixel,
		//RGB is the colour which we want to get to.
		double dotProd = pixelColor[0] * R + pixelColor[1] * G + pixelColor[2] * B;

		//for speed
		if(dotProd==0.0)
			return false;

		double lenV1 = Math.sqrt(Math.pow(pixelColor[0], 2) +
				Math.pow(pixelColor[1], 2) +
				Math.pow(pixelColor[2], 2));
		double lenV2 = Math.sqrt(Math.pow(R, 2) + Math.pow(G, 2) + Math.pow(B, 2));
		double len1Xlen2 = lenV1 * lenV2;
		
		// Work around 0 intensity colors and other such edge cases
		if(len1Xlen2==0){
			return false;
		} else if(lenV1 > lenV2 + intensityMatch || lenV1 < lenV2 - intensityMatch){
			return false;
		}
		
		double cosangle = dotProd / len1Xlen2;
		if(cosangle > colorMatch)
			return true;
		else
			return false;
	}
	
	/**
	 * Checks whether two lines form the sides of a triangle that is better
	 * than the current one.
	 * @param line1 the first line (two CvPoints)
	 * @param line2 the second line (two CvPoints)
	 * @param triangle the current triangle, or null
	 * @return the new triangle if it is better, otherwise the current one
	 */
	private int[][] getMatch(Pointer line1, Pointer line2, int[][] triangle){
		opencv_core.CvPoint p1 = new opencv_core.CvPoint(line1).position(0);
		opencv_core.CvPoint p2 = new opencv_core.CvPoint(line1).position(1);
		opencv_core.CvPoint p3 = new opencv_core.CvPoint(line2).position(0);
		opencv_core.CvPoint p4 = new opencv_core.CvPoint(line2).position(1);
		
		// The coordinates are copied into ints before the native points are deallocated, and only
		// the ints are used afterwards.
		int p1x = p1.x();
		int p2x = p2.x();
		int p3x = p3.x();
		int p4x = p4.x();
		int p1y = p1.y();
		int p2y = p2.y();
		int p3y = p3.y();
		int p4y = p4.y();
		
		// These are native objects; free them whenever possible
		try {
			p1.deallocate();
		} catch (Throwable e) { }
		try {
			p2.deallocate();
		} catch (Throwable e) { }
		try {
			p3.deallocate();
		} catch (Throwable e) { }
		try {
			p4.deallocate();
		} catch (Throwable e) { }

				
		// Lengths are squared (no sqrt), and sameLength, smallerLength and isBetterTriangle all
		// expect squared values.
		double length1 = Math.pow(p1x - p2x, 2) + Math.pow(p1y - p2y, 2);
		double length2 = Math.pow(p3x - p4x, 2) + Math.pow(p3y - p4y, 2);
		if(sameLength(length1, length2)){
			if(matches(p1x, p1y, p3x, p3y)){
				// Layout is {apex, far end of line1, far end of line2, {len1², len2²}}. The
				// endpoint shared by the two lines, within matches() tolerance, becomes the apex.
				int tempTriangle[][] = {{p1x, p1y},{p2x, p2y},{p4x, p4y},{(int)length1,(int)length2}};
				if(isBetterTriangle(tempTriangle, triangle)){
					return tempTriangle;
				}
			}
			else if(matches(p1x, p1y, p4x, p4y)){
				int tempTriangle[][] = {{p1x, p1y},{p2x, p2y},{p3x, p3y},{(int)length1,(int)length2}};
				if(isBetterTriangle(tempTriangle, triangle)){
					return tempTriangle;
				}
			}
			else if(matches(p2x, p2y, p3x, p3y)){ 
				int tempTriangle[][] = {{p2x, p2y},{p1x, p1y},{p4x, p4y},{(int)length1,(int)length2}};
				if(isBetterTriangle(tempTriangle, triangle)){
					return tempTriangle;
				}
			}
			else if(matches(p2x, p2y, p4x, p4y)){
				int tempTriangle[][] = {{p2x, p2y},{p1x, p1y},{p3x, p3y},{(int)length1,(int)length2}};
				if(isBetterTriangle(tempTriangle, triangle)){
					return tempTriangle;
				}
			}
		}
		return triangle;
	}
	
	/**
	 * Determines whether the new triangle is better than the old one with somewhat arbitrary conditions
	 * @param newTri (better triangle candidate)
	 * @param oldTri (current triangle) format: three {x, y} points followed by the two squared side lengths
	 * @return whether the newTri is better than the oldTri
	 */
	private boolean isBetterTriangle(int[][] newTri, int[][] oldTri){
		try{
			double tempLen = Math.pow(newTri[1][0] - newTri[2][0], 2) 
					+   Math.pow(newTri[1][1] - newTri[2][1], 2);
			int smaller = smallerLength(newTri[3][0], tempLen);
			if(smaller != 0) {
				println("camera9", "isBetterTriangle() failed because the base length{"+Math.sqrt(tempLen)+"} is too "+(smaller<0?"small":"big")+" relative to the height{"+Math.sqrt(newTri[3][0])+"}");
				return false;
			}
			else if(newTri[3][0] > 40000) {
				println("camera9", "isBetterTriangle() failed because triangle is too big");
				return false;
			}
			else if(oldTri==null||(newTri[3][0] >= oldTri[3][0])) return true;
			else {
				println("camera9", "isBetterTriangle() failed because the old triangle is bigger");
				return false;
			}

		} catch(Exception e){
			println("error", "isBetterTriangle() failed because an exception occured", e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Looks for a triangle in the black and white image, and then calculates the degree of
	 * rotation by slope
	 * @param color the color being searched for
	 * @param inputImage
	 *          the camera image
	 * @return the location and rotation of the triangle, or null if none was found
	 */
	private synchronized ColorData getTriangle(String color, IplImage inputImage) {
		// Do a canny transform and look for lines of equal length
		int[][] triangle = null;
		CvMemStorage storage = opencv_core.CvMemStorage.create();
		// Canny runs in place, so after this bnwImage holds edges instead of matched pixels, and
		// that is what a non-"all" display then shows.
		opencv_imgproc.cvCanny(bnwImage, bnwImage, 100, 255, 7);

		// Probabilistic Hough with 1 px and 1 degree resolution, 20 votes, minimum length 1 and
		// maximum gap 30. Every pair of lines is then compared.
		CvSeq lines = cvHoughLines2(bnwImage, storage, opencv_imgproc.CV_HOUGH_PROBABILISTIC, 1, Math.PI / 180, 20, 1,
				30);
		// Each line is a pair of CvPoint structures.
		long timeout = System.currentTimeMillis() + 500;
		// The 500 ms timeout is checked only between outer iterations, so the inner loop for the
		// current line always finishes.
		for (int i = 0; i < lines.total()-1&&System.currentTimeMillis() < timeout; i++) {
			Pointer line1 = new Pointer(cvGetSeqElem(lines, i));
			for (int j = i + 1; j < lines.total(); j++) {
				Pointer line2 = new Pointer(cvGetSeqElem(lines, j));
				triangle = getMatch(line1, line2, triangle);//update (maybe)
				try {
					line2.deallocate();
				} catch (Throwable e) { }
			}
		}

		cvClearMemStorage(storage);
		try {
			storage.release();
		} catch (Throwable e) { }
		
		if (triangle !=null) {
			CvPoint p = new CvPoint((triangle[0][0] + triangle[1][0] + triangle[2][0]) / 3, (triangle[0][1]
					+ triangle[1][1] + triangle[2][1]) / 3);

			// We only found edge points, so we draw a triangle on inputImage for feedback for user.
			drawTriangle(triangle, CV_RGB(0, 0, 225));
			CvPoint p1 = new CvPoint(triangle[0][0], triangle[0][1]);
			// Image y grows downward, so the angle runs clockwise on screen from the centroid to
			// the apex, in 0..359. Examples: (dx, dy) = (10, -10) gives 360 - 45 = 315; (-10, -10)
			// gives 180 + 45 = 225. The (int) cast truncates, and (0, 0) yields 270.
			double deltaX = p1.x() - p.x();
			double deltaY = p1.y() - p.y();

			int degrees;
			if (deltaX == 0) {
				if (deltaY > 0)
					degrees = 90;
				else
					degrees = 270;
			} else if (deltaX > 0) {
				if (deltaY > 0)
					degrees = (int) (Math.atan(deltaY / deltaX) * 180 / Math.PI);
				else if (deltaY == 0)
					degrees = 0;
				else
					degrees = 360 + (int) (Math.atan(deltaY / deltaX) * 180 / Math.PI);
			} else {
				if (deltaY == 0)
					degrees = 180;
				else {
					degrees = 180
							+ (int) (Math.atan(deltaY / deltaX) * 180 / Math.PI);
				}
			}
			
			colorData.get(color).update(p.x(),p.y(),degrees);
			return new ColorData(p.x(), p.y(),degrees);

		} else {
			colorData.get(color).update(-1,-1,-1);
			return null;
		}
	}

	/**
	 * Draws the triangle on the current displayed inputImage so the user can see the result.
	 * Single purpose, only called from getTriangle()
	 * @param triangle (local triangle [points and side lengths] to draw)
	 * @param color (the colour to draw it)
	 */
	private void drawTriangle(int[][] triangle, CvScalar color){
			CvPoint p1 = new CvPoint(triangle[0][0], triangle[0][1]);  //1st point
			CvPoint p2 = new CvPoint(triangle[1][0], triangle[1][1]);  //2nd point
			CvPoint p3 = new CvPoint(triangle[2][0], triangle[2][1]);
		   	cvDrawLine(inputImage, p1, p2, color, 4, 4, 0); 
		   	cvDrawLine(inputImage, p1, p3, color, 4, 4, 0); 
		    return;
	}

	/**
	 * Splits the black and white image into 8 x 8 blocks and counts the non 0
	 * pixels of each block. The block with the most non 0 pixels gives the
	 * location, as the average position of its non 0 pixels. Also draws a
	 * circle at that location on the image for feedback.
	 * 
	 * @return the location of the circle, or null if no pixel matched
	 */
	private synchronized ColorData getCircle(String color, IplImage inputImage) {
		int splits = 8;
		// Integer division leaves width % 8 and height % 8 pixels at the right and bottom
		// unscanned. At 640x480 the blocks are 80x60 and cover everything.
		int tempWidth = width / splits;
		int tempHeight = height / splits;
		int tempX = 0;
		int tempY = 0;
		int tempNum = 0;
		int locX = -1;
		int locY = -1;
		int numpix = 0;
		int widthstep = bnwImage.widthStep();
		int pixelVal;
		long timer2 = System.currentTimeMillis(); 
		for (int t = 0; t < splits; t++) {
			for (int v = 0; v < splits; v++) {
				for (int j = 0; j < tempHeight; j++) {
					for (int i = 0; i < tempWidth; i++) { 
						int x = i + v * tempWidth;
						int y = j + t * tempHeight;
						pixelVal = 0;
						// The index uses bnwImage's own widthStep, and reads at or past limit() -
						// 1 are treated as 0.
						if ( (i + v * tempWidth)  + ((j + t * tempHeight) * widthstep) < bnwBuff.limit() - 1 ) {
							pixelVal = bnwBuff.get(i + v * tempWidth + (j + t * tempHeight) * widthstep);
							if (pixelVal < 0)
								pixelVal = pixelVal + 256;
						}
						if (pixelVal > 0) {
							tempX += x;
							tempY += y;
							tempNum++;
						}
					}
				}
				// Strict comparison keeps the first block found on a tie, in row-major order from
				// the top-left.
				if (tempNum > numpix) {
					numpix = tempNum;
					locX = tempX/tempNum;
					locY = tempY/tempNum;
				}
				tempY = 0;
				tempX = 0;
				tempNum = 0;
			}
		}
		println("camera3", "getCircle loop 1 (outer) took "+(System.currentTimeMillis() - timer2)+"ms");
		if (numpix > 0) {
			CvPoint pt = new CvPoint(locX, locY);
			CvScalar scalar = CV_RGB(255, 0, 255);
			cvDrawCircle(inputImage, pt, 20, scalar, 3, 8, 0);
			colorData.get(color).update(locX,locY,-1);
			return  new ColorData(locX,locY, -1);
		} else {
			colorData.get(color).update(-1,-1,-1);
			return null;
		}
	}

	public static void main(String[] args) {
		AgentUI ui =  new StandardOutAgentUI();
		CASAProcess.startAgent(ui, ConcreteCameraAgent.class, "camera", 8888);
	}
	
}
