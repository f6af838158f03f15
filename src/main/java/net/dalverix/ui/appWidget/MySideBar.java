/*
 * A vertical index bar draws section labels spaced evenly down a fixed height, and touching a
 * label scrolls the linked PinnedHeaderListView to that section. setSections stores the labels
 * and, through initSection, works out the letter size and the gap between letters. drawSections
 * then builds one hit rectangle per label on the first draw after that, and touch events map the
 * touch point to those rectangles to highlight and jump. setCountry changes the spacing only for a
 * later setSections call, and setListView must be called before a touch hits a label.
 */
package net.dalverix.ui.appWidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.dalverix.R;
import net.dalverix.util.Debug;
import net.dalverix.util.UIUtils;

public class MySideBar extends View {

	private static final String TAG = MySideBar.class.getSimpleName();
	private String[] sections;
	/**
	 * Screen height in pixels, read once in init.
	 */
	private float height;
	private PinnedHeaderListView listView;
	int perWidth;
	int sectionWidth;	
	int width;
	Paint sectinPaint;
	int topPading = 10;
	int leftPading = 12;
	/**
	 * Base value used by init's height formula.
	 */
	private int defHeight = 875;
	private int secHeight;
	private boolean isTouch = false;
	private int itemHeight;
	private boolean isCountry;

	Rect rect = new Rect();

	private ArrayList<PosRect> posRects = new ArrayList<MySideBar.PosRect>();
	/**
	 * Index of the highlighted label, or -1 when none is pressed.
	 */
	private int pressIndex = -1;

	public MySideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MySideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MySideBar(Context context) {
		super(context);
		init(context);
	}

	public void setSections(String[] sections) {
		this.sections = sections;
		// The old hit rectangles are dropped; the next draw builds them for these sections.
		synchronized (this) {
			posRects.clear();
		}
		initSection();
	}

	public void setListView(PinnedHeaderListView listView) {
		this.listView = listView;
	}

	private void init(Context context) {
		Debug.i(TAG, "init sideBar");
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		height = dm.heightPixels;
		int moreH = UIUtils.dip2px(context, 160);
		// itemHeight is 875 minus 160 dp in pixels, and secHeight scales it by the ratio of screen
		// height to 875. For example, on a 1920 px screen where dip2px gives 480, itemHeight is
		// 395 and secHeight is (1920/875)*395, truncated to 866.
		itemHeight = defHeight-moreH;
		
		secHeight = (int) ((height/defHeight)  * itemHeight );
		Debug.i(TAG, "height="+height+" itemHeight="+itemHeight+" secHeight="+secHeight);
	}
	
	public void setCountry(){
		// The bar spans the whole screen height.
		secHeight =  (int) height;
		isCountry = true;
	}

	private void initSection() {
		sectinPaint = new Paint();
		if (sections != null) {
			int len = sections.length;
			sectinPaint.setTextSize(20);
			// The width of "W" at text size 20 serves as both the width and the height of each
			// label cell; the bar adds 12 px of padding on each side.
			sectionWidth = (int) sectinPaint.measureText("W");
			width = sectionWidth + 2 * leftPading;
			
			
			
			if(isCountry){
				// Country mode ignores the label count: it subtracts 520 and both top paddings
				// from secHeight and divides what remains by 29.
				perWidth = (secHeight-520-topPading*2) / 29;
			}else{
				if (len == 1) {
					perWidth = (secHeight - sectionWidth * len - topPading
							* 2);
				} else {
					// Spreads the remaining height over the len-1 gaps so that the last label ends
					// at the bottom padding. For example, with secHeight 866, 27 labels and "W"
					// measuring 19, the gap is (866-513-20)/26, which is 12.
					perWidth = (secHeight - sectionWidth * len - topPading
							* 2)
							/ (len - 1);
				}
			}
			Debug.i(TAG, "sectionWidth="+sectionWidth+" perWidth="+perWidth+" secHeight="+secHeight+
					" width="+width);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawing is clipped to the bar's own width.
		rect.set(0, 0, width, getHeight());
		canvas.clipRect(rect);
		if(isTouch){
			canvas.drawColor(getResources().getColor(R.color.gray));
		}
		drawSections(canvas);
	}

	private void drawSections(Canvas canvas) {

		if (sections != null) {
			int len = sections.length;
			int x = leftPading;
			int top = topPading;
			sectinPaint.setAntiAlias(true);
			for (int i = 0; i < len; i++) {
				// Hit rectangles are built during the first draw after setSections, so touches
				// before then match nothing. Each rectangle spans only one letter's height, so
				// touches in the gaps return -1.
				if (posRects!=null&&posRects.size() < len) {
					synchronized (this) {
						Rect rect = new Rect(0, top, width, sectionWidth + top);
						posRects.add(new PosRect(rect, i));
					}
				}
				if(pressIndex == i){
					sectinPaint.setColor(Color.GREEN);
				}else if(isTouch){
					sectinPaint.setColor(Color.WHITE);
				}else{
					sectinPaint.setColor(Color.BLACK);
				}
				// The baseline sits at top plus the cell height so the glyph lies inside its hit
				// rectangle.
				canvas.drawText(sections[i], x, top + sectionWidth, sectinPaint);
				top += perWidth + sectionWidth;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {	
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Ignores the parent's specs: the width is 0 until sections are set, and the height is
		// secHeight.
		setMeasuredDimension(width, secHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch turns the background gray and the labels white until the finger lifts or the
		// gesture is cancelled.
		isTouch = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int x = (int) event.getX();
			int y = (int) event.getY();
			pressIndex = findViewPressIndex(x,y);					
			if(pressIndex!=-1){
				Debug.i(TAG,"ACTION_DOWN listView:"+listView+"  sections:"+sections.length+"   pressIndex:"+pressIndex);
				listView.scollerToPos(sections[pressIndex]);
			}
			break;
		
		case MotionEvent.ACTION_MOVE:
			pressIndex = findViewPressIndex((int)event.getX(),(int)event.getY());
			Debug.i(TAG,"ACTION_MOVE "+pressIndex);
			if(pressIndex!=-1&&pressIndex<sections.length){
				listView.scollerToPos(sections[pressIndex]);
			}
			break;
			
			
		// Ending the touch clears the highlight and the gray background.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			isTouch = false;
			pressIndex = -1;
			break;

		default:
			break;
		}
		// Redraws for the highlight change, and returning true keeps the move and up events coming
		// to this view.
		invalidate();
		return true;
	}

	class PosRect {
		public final Rect rect;
		public final int pos;

		public PosRect(Rect rect, int pos) {
			this.rect = rect;
			this.pos = pos;
		}

	}

	/**
	 * Scans the hit rectangles in order and returns the label index of the first one containing
	 * the point, or -1 when no rectangle contains it.
	 */
	private int findViewPressIndex(int x, int y) {
		for (PosRect posRect : posRects) {
			if (posRect.rect.contains(x, y)) {
				return posRect.pos;
			}
		}
		return -1;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

}
