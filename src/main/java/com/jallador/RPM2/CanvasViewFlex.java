/*
 * Draws two pie-slice arcs for a left and a right flex angle over a background image, each rising
 * counterclockwise from the horizontal, with a divider image drawn on top. setAngleValues stores
 * the angles, and onSizeChanged records the centre and redraws. onDraw recomputes the radius from
 * the view height on each pass before drawing. The left arc's radius is 1.2 times the right one's
 * and is drawn first, so its outer band shows around the right arc.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.jallador.database.CyclingForce;
import com.jallador.database.CyclingRecording;

import java.util.ArrayList;

//TODO: MAYBE COMBINE THIS ONE AND THE NORMAL
public class CanvasViewFlex extends View{
	//used to draw the left and right flex angles as arcs
	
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
	ArrayList<Rect> rectangles;
	
	RectF rectF;
	Paint arcPaint;
	private int rightAngle;
	private int leftAngle;

	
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
	public int width;
	
	private int cadence;
	private double averagePeakPower;
	
	/**
	 * At construction xCenter, yCenter and radius are still 0, so the first rectF is all zeros
	 * until onSizeChanged replaces it.
	 */
	public CanvasViewFlex(Context c, AttributeSet attrs) {
		super(c, attrs);
		context = c;
		mPath = new Path();
		
		rectangles = new ArrayList<Rect>();
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeWidth(4);
		
		paintLeft = new Paint();
		paintLeft.setColor(Color.rgb(228, 0, 27));
		paintLeft.setStyle(Paint.Style.FILL);
		
		paintRight = new Paint();
		paintRight.setColor(Color.rgb(97, 148, 188));
		paintRight.setStyle(Paint.Style.FILL);
		
		paintText = new Paint();
		//TODO: Change to resource
		paintText.setColor(Color.BLACK);
		//possibly set different sizes, size determinee by screen? (w, h)
		paintText.setTextSize(60);
		paintText.setTextAlign(Paint.Align.CENTER);
		paintText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		
		arcPaint = new Paint();
		
		//TODO: BASE THESE VALUES DYNAMICALLY ON RADIUS/X-Y CENTER
		rectF = new RectF((float)xCenter, (float)yCenter - (float) radius, (float)xCenter + (float) radius, 2*(float)yCenter);
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		Log.i("Captain's Log","w: " + w);
		Log.i("Captain's Log","h: " + h);
		Log.i("Captain's Log","oldw: " + oldw);
		Log.i("Captain's Log","oldh: " + oldh);
		
		// Radius here is three quarters of half the shorter side, but onDraw overwrites it with
		// half the height before drawing.
		radius = Math.min(w, h);
		radius = radius / 2;
		radius = radius * 0.75;
		
		xCenter = w/2;
		yCenter = h/2;
		
		rectF = new RectF((float)xCenter, (float)yCenter - (float) radius, (float)xCenter + (float) radius, 2*(float)yCenter);
	
		Log.i("Captain's Log","Redrawing the canvas");
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		radius = height/2;
		
		Drawable flexBackGround = getResources().getDrawable(R.drawable.flex_background);
		// The background spans the full width and sits at the bottom, with a height of 0.62 times
		// the width; e.g. 1000 by 800 gives a top of 800 - 620 = 180.
		flexBackGround.setBounds( 0, (int) (yCenter*2 - 2*xCenter*.62), (int) xCenter * 2, (int)yCenter*2);
		flexBackGround.draw(canvas);
		
		//Left angle arc, drawn larger than the right one
		arcPaint.setColor(getResources().getColor(R.color.theYellow));
		// Both arcs are centred on the bottom edge, and sweeping a negative angle from 0 degrees
		// goes counterclockwise on screen, so 45 rises from the right-hand horizontal toward the
		// top. Subtracting 4 from the bottom lifts the oval's centre 2 px above the edge.
		rectF = new RectF((float)xCenter - (float)(radius*1.2), (float)height - (float)(radius*1.2), (float)xCenter + (float)(radius*1.2), (float)(radius*1.2) + height - 4);
		canvas.drawArc(rectF, 0f, -leftAngle, true, arcPaint);
		
		arcPaint.setColor(getResources().getColor(R.color.theOrange));
		rectF = new RectF((float)xCenter - (float)radius, (float)height - (float) radius, (float)xCenter + (float) radius, (float)height + (float) radius - 4);
		canvas.drawArc(rectF, 0f, -rightAngle, true, arcPaint);
		
		// The divider is 0.2 times xCenter wide, centred horizontally, with the same vertical span
		// as the background.
		int theCurveWidth = (int) (xCenter*0.1);
		Drawable flexDivider = getResources().getDrawable(R.drawable.flex_divider);
		flexDivider.setBounds( (int) (xCenter - theCurveWidth), (int) (yCenter*2 - 2*xCenter*.62), (int) (xCenter + theCurveWidth), (int)yCenter*2);
		flexDivider.draw(canvas);
	}

	
	/**
	 * Resets mPath, which onDraw never uses, and redraws.
	 */
	public void clearCanvas(){
		mPath.reset();
		invalidate();
	}

	/**
	 * Does not invalidate, so the new angles appear on the next draw.
	 */
	public void setAngleValues(int theLeftAngle, int theRightAngle) {
		leftAngle = theLeftAngle;
		rightAngle = theRightAngle;
	}
	
}
