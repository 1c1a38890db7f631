/*
 * Draws twelve pairs of force bars around a crank image, one pair per 30-degree crank position,
 * and opens a dashboard for whichever pair is tapped. A caller first passes a recording and a list
 * of forces through setCrankValues; until a recording is set, onDraw draws nothing. onSizeChanged
 * derives the ring radius and centre. onDraw scales every bar against the largest per-side force
 * sum and rebuilds the list of touch rectangles. onTouchEvent searches that list to pick the force
 * entry whose ID is sent to the next activity.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jallador.database.CyclingForce;
import com.jallador.database.CyclingRecording;

import java.util.ArrayList;

public class CanvasView extends View{
	//used to draw the demo circle for RPM ranking
	
	public int width;
	public int height;
	private Bitmap mBitmap;
	private Paint paintLeft;
	private Paint paintRight;
	private Paint paintText;
	private Canvas mCanvas;
	private Path mPath;
	private Paint mPaint;
	private float mX, mY;
	private static final float TOLERANCE = 5;
	CyclingForce theForce;
	Context context;
	private int forceId;
	private CyclingRecording theRecording;
	private ArrayList<CyclingForce> theForces;
	/**
	 * Hit areas for the bars, kept in the same order as theForces, so a list index is also a force
	 * index.
	 */
	ArrayList<Rect> rectangles;

	//Variables for positioning
	private double xCenter;
	private double yCenter;
	private double radius;
	private double radians;
	private double angle;
	private double xPos;
	private double yPos;
	private double leftForce;
	private double rightForce;
	private double maxForce;
	private double topLeft;
	private double topRight;
	
	private int cadence;
	private double averagePeakPower;
	//demo process variables
	public int demoType;
	

	
	/**
	 * Sets demoType to -1 until a caller assigns it; the value is forwarded unchanged in the tap
	 * Intent. Left bars use the yellow colour resource and right bars the orange one.
	 */
	public CanvasView(Context c, AttributeSet attrs) {
		super(c, attrs);
		context = c;
		mPath = new Path();
		demoType = -1;
		
		rectangles = new ArrayList<Rect>();
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeWidth(4);
		
		paintLeft = new Paint();
		paintLeft.setColor(getResources().getColor(R.color.theYellow));
		paintLeft.setStyle(Paint.Style.FILL);
		
		paintRight = new Paint();
		paintRight.setColor(getResources().getColor(R.color.theOrange));
		paintRight.setStyle(Paint.Style.FILL);
		
		paintText = new Paint();
		//TODO: Change to resource
		paintText.setColor(Color.BLACK);
		//possibly set different sizes, size determinee by screen? (w, h)
		paintText.setTextSize(60);
		paintText.setTextAlign(Paint.Align.CENTER);
		paintText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		Log.i("Captain's Log","w: " + w);
		Log.i("Captain's Log","h: " + h);
		Log.i("Captain's Log","oldw: " + oldw);
		Log.i("Captain's Log","oldh: " + oldh);
		
		// Ring radius is three quarters of half the shorter side; e.g. 1080 by 1200 gives 540
		// times 0.75 = 405 px. The centre uses integer division, so an odd width drops half a
		// pixel.
		radius = Math.min(w, h);
		radius = radius / 2;
		radius = radius * 0.75;
		
		xCenter = w/2;
		yCenter = h/2;
		
		// Only asks for a redraw once data has been set, since onDraw returns early without it.
		if(theRecording == null)
			return;
		else{
		Log.i("Captain's Log","Redrawing the canvas");
		invalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		if(theRecording == null)
			return;
		
		//Iterate through list of forces to determine max value
		maxForce = 0;
		// Needs at least twelve entries in theForces; each entry's four left readings and four
		// right readings are summed, and the larger sum across all twelve entries becomes the
		// scale.
		for(int i = 0; i < 12; i++){
			theForce = theForces.get(i);
			leftForce = theForce.lf1 + theForce.lf2 + theForce.lf3 + theForce.lf4;
			rightForce = theForce.rf1 + theForce.rf2 + theForce.rf3 + theForce.rf4;
			
			if(Math.max(leftForce, rightForce) > maxForce)
				maxForce = Math.max(leftForce, rightForce);
		}
		
		//Draw placeholder crank image
		int theCrankRad = (int) (xCenter/1.9);
		Drawable theCrank = getResources().getDrawable(R.drawable.cycling_crank);
		theCrank.setBounds((int)(xCenter - theCrankRad), (int)(yCenter - theCrankRad), (int)(xCenter + theCrankRad), (int)(yCenter + theCrankRad));
		theCrank.draw(canvas);
			
		
		Log.i("Captain's Log", "MAXFORCEEEE: " + maxForce);
		
		//Clickable areas are rebuilt on every draw
		rectangles.clear();
		
		for(int i = 0; i < 12; i++){
			// Positions run clockwise from the top: i=0 gives 90 degrees (top), i=3 gives 0
			// (right), and i=4 gives -30, which wraps to 330 (lower right).
			angle = 90 - i*30;
			if(angle < 0)
				angle += 360;
			radians = angle * Math.PI / 180;
			
			xPos = Math.cos(radians) * radius;
			// Sine is negated because screen y grows downward, so positive angles land above the
			// centre.
			yPos = -1 * Math.sin(radians) * radius;
			
			xPos = xCenter + xPos;
	
			//TODO: Address shift manually, possibly through xml offset
			yPos = yCenter + yPos + 50;
			
			theForce = theForces.get(i);
			leftForce = theForce.lf1 + theForce.lf2 + theForce.lf3 + theForce.lf4;
			rightForce = theForce.rf1 + theForce.rf2 + theForce.rf3 + theForce.rf4;
			
			//TODO: ADJUST MULTIPLIER DYNAMICALLY according to screen size
			topLeft = yPos - ((leftForce/maxForce)*100)*1.5;
			topRight = yPos - ((rightForce/maxForce)*100)*1.5;
			
			// The left bar fills the 60 px to the left of xPos, and the right bar below fills the
			// 60 px to its right, both running from their top down to the baseline yPos.
			canvas.drawRect((float)xPos - 60, (float)topLeft, (float)xPos, (float)yPos, paintLeft);
			
			Log.i("Captain's Log", "xPos: " + xPos);
			Log.i("Captain's Log", "topLeft: " + topLeft);
			Log.i("Captain's Log", "xPos: " + (xPos+40));
			Log.i("Captain's Log", "yPos: " + yPos);
			
			canvas.drawRect((float)xPos, (float)topRight, (float)xPos + 60, (float)yPos, paintRight);
			
			Log.i("Captain's Log", "xPos: " + (xPos + 40));
			Log.i("Captain's Log", "topRight: " + topRight);
			Log.i("Captain's Log", "xPos: " + (xPos + 80));
			Log.i("Captain's Log", "yPos: " + yPos);
			Log.i("Captain's Log", "We drew a rectangle");
			
			//TODO: Determine OnClick value, size, based on larger variable. may either draw black rect behind, or track those values to determine if they should be clickable
			
			//Record the bar area so touches can be mapped to this crank position
			//Rect - left, top, right, bottom
			rectangles.add(new Rect( (int) (xPos-60), (int) (yPos - 150), (int) (xPos + 60), (int) (yPos)));
		}
		
	}
	
	/**
	 * Only ACTION_DOWN is checked, and other actions leave index at -1. Returns true for every
	 * event so the view keeps receiving the gesture.
	 */
	@Override 
	public boolean onTouchEvent(MotionEvent event){
		int x = (int) event.getX();
		int y = (int) event.getY();
		int index = -1;
		
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				index = rectangleClicked(x, y);
				Log.i("Captain's Log", "Rectangle Clicked: " + index);
				break;
		}
		
		// The rectangle index maps directly to theForces; its CyclingForce_ID, plus demoType and
		// the crank index, go to CyclingForceDashboard.
		if(index != -1)
		{
			theForce = theForces.get(index);
			forceId = theForce.CyclingForce_ID;
			//open up a new activity
			Intent intent = new Intent(context, CyclingForceDashboard.class);
			intent.putExtra("forceId", forceId);
			//pass the demo type and which crank position was clicked
			intent.putExtra("demoType", demoType);
			intent.putExtra("demoCrank", index);
			context.startActivity(intent);
		}

		return true;
	}
	
	/**
	 * Scans rectangles in drawing order and returns the first one containing the point, edges
	 * included, so overlapping areas resolve to the lower index. Returns -1 when none matches or
	 * nothing has been drawn yet.
	 */
	public int rectangleClicked(int xCoord, int yCoord){
		Log.i("Captain's Log", "X click: " + xCoord);
		Log.i("Captain's Log", "Y click: " + yCoord);
		for(int i = 0; i < rectangles.size(); i++)
		{
			Rect rect = rectangles.get(i);
			
			if(xCoord >= rect.left && xCoord <= (rect.right) && yCoord <= rect.bottom && yCoord >= rect.top)
				return i;
		}
		return -1;
	}

	/**
	 * Stores the references without redrawing; the view shows them on its next invalidate, such as
	 * after a size change.
	 */
	public void setCrankValues(CyclingRecording theRec, ArrayList<CyclingForce> forces){
		theRecording = theRec;
		theForces = forces;
	}
	
	/**
	 * Resets mPath, which onDraw never draws, then triggers a redraw of the bars.
	 */
	public void clearCanvas(){
		mPath.reset();
		invalidate();
	}
	
}
