/*
 * Lays out tab views in a row or a column, according to a dock side read from the dock XML
 * attribute. It also draws a bevel strip on each side of the selected tab along one edge. The dock
 * side sets the orientation, each child's layout params, and a canvas transform that flips or
 * turns the strips. Selection is held as a child index, and any change of size or selection sets a
 * flag so that dispatchDraw recomputes the strip bounds on the next draw. Clicks and focus gains
 * on tabs are reported to an OnTabSelectionChanged listener, with a flag that tells which of the
 * two happened.
 */
package com.soldario.aiSystemWidget.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.soldario.aiSystemWidget.R;

import java.util.Hashtable;

/**
 *	Extended version of system TabWidget that can be docked
 *	to the top, bottom, left or right side.
 */
public class TabWidgetEx extends LinearLayout implements View.OnFocusChangeListener {
    /**
     * Maps the text of the dock attribute to a side constant. The static block fills it once.
     */
    private static final Hashtable<String, Integer> cDock = new Hashtable<String, Integer>();
    public final static int TOP = -1; 
    public final static int RIGHT = 1; 
    public final static int BOTTOM = 0;
    public final static int LEFT = 2;
	private Drawable mLeftStrip;
	private Drawable mRightStrip;
	/**
	 * Set when the strips' bounds must be recalculated, and cleared in dispatchDraw after that is
	 * done.
	 */
	private boolean mStripMoved;
	private OnTabSelectionChanged mSelectionChangedListener;
	/**
	 * Index of the selected child. The drawing, focus and selection code all read it through
	 * getChildAt.
	 */
	private int mSelectedTab;
	private Context mContext;
	private int mDock;

	static {
	      cDock.put("top", TOP);
	      cDock.put("bottom", BOTTOM);
	      cDock.put("right", RIGHT);
	      cDock.put("left", LEFT);
	}

	public TabWidgetEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        mSelectedTab = 0;
        mDock = TOP;
		mContext = context;
        initTabWidget();

        TypedArray a =
        	context.obtainStyledAttributes(attrs,
				    R.styleable.TabWidgetEx,
				            defStyle, 0);
        a.recycle();

        // place tabs into correct position depending on dock position
        a = context.obtainStyledAttributes(attrs, R.styleable.TabWidgetEx);
        String value = a.getString(R.styleable.TabWidgetEx_dock);
        // A missing or unknown dock string leaves the widget docked at the top.
        int dock_position = TOP;
        if (value != null && TabWidgetEx.cDock.containsKey(value)) {
        	dock_position = TabWidgetEx.cDock.get(value);
        }
        // mDock already starts at TOP, so a TOP value changes nothing here and LinearLayout's
        // default horizontal orientation stays.
        setDockPosition(dock_position);
        a.recycle();
    }

	public int getDockPosition() {
		return mDock;
	}

	public void setDockPosition(int dock) {
		// Only a new side does any work. TOP and BOTTOM give a row, LEFT and RIGHT give a column,
		// and any other value updates mDock but keeps the current orientation. The children then
		// get fresh layout params for the new direction.
		if (mDock != dock) {
			mDock = dock;

			switch (getDockPosition()){
			case TOP:
			case BOTTOM:
				// Calls the parent class directly, because this class's own setOrientation ignores
				// every call.
				super.setOrientation(LinearLayout.HORIZONTAL);
				break;
			case RIGHT:
			case LEFT:
				super.setOrientation(LinearLayout.VERTICAL);
				break;
			default:
				break;
			}
			LayoutChildren();
		}
	}

    public TabWidgetEx(Context context) {
        this(context, null);
    }

    public TabWidgetEx(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.tabWidgetStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The strip bounds depend on the view's size, so the strips are placed again on the next
        // draw.
        mStripMoved = true;
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    /**
     * Ignores every call, so that only setDockPosition decides the orientation.
     */
    @Override
	public void setOrientation(int orientation) {
    	// disable functionality
	}
    
    private void initTabWidget() {
        mLeftStrip = mContext.getResources().getDrawable(R.drawable.tab_bottom_left);
        mRightStrip = mContext.getResources().getDrawable(R.drawable.tab_bottom_right);
        
        setFocusable(true);
        setOnFocusChangeListener(this);
    }

    @Override
    public void childDrawableStateChanged(View child) {
        // The strips copy the selected tab's drawable state, so a state change on that tab needs a
        // redraw.
        if (child == getChildAt(mSelectedTab)) {
            // To make sure that the bottom strips get redrawn
            invalidate();
        }
        super.childDrawableStateChanged(child);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so the strips end up on top of them.
        super.dispatchDraw(canvas); 
        
        final View selectedChild = getChildAt(mSelectedTab); 
        // with no tabs yet there is no strip to draw
        if (selectedChild == null) return;
        // The strips take on the selected tab's state, such as pressed or focused.
        mLeftStrip.setState(selectedChild.getDrawableState());
        mRightStrip.setState(selectedChild.getDrawableState());

        final int w = getWidth();
        final int h = getHeight();
        
        // transform canvas to implement FLIP/MIRROR effect
    	final int docking = getDockPosition(); 
    	switch (docking) {
			case TOP: {
				break;
			}
			case BOTTOM: {
				// Mirrors around the centre, so strips laid out along the bottom edge appear along
				// the top edge instead.
				canvas.scale(1, -1, w /2f, h /2f); // vertical mirror
				break;
			}
			case LEFT: {
				canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f); // horizontal mirror
			}
			case RIGHT: {
				canvas.translate(0.0f, -getHeight()); 
				canvas.rotate(90, 0, getHeight());
				break;
			}
    	}

    	// move the bounds of tab bevel if necessary
        if (mStripMoved) {
            Rect selBounds = new Rect();
            selBounds.left = selectedChild.getLeft();
            selBounds.right = selectedChild.getRight();
            selBounds.top = selectedChild.getTop(); 
            selBounds.bottom = selectedChild.getBottom();
            
        	switch (docking) {
				case TOP: 
				case BOTTOM: {
					// Example for a top dock: a width of 300, a height of 40, a selected tab
					// spanning 100 to 200 and strips of 10 by 4 give a left strip of (0, 36, 100,
					// 40) and a right strip of (200, 36, 300, 40). Together the two strips cover
					// the edge everywhere except under the selected tab.
					mLeftStrip.setBounds(Math.min(0, selBounds.left - mLeftStrip.getIntrinsicWidth()), 
			                h - mLeftStrip.getIntrinsicHeight(), selBounds.left, h);
			        mRightStrip.setBounds(selBounds.right, h - mRightStrip.getIntrinsicHeight(), 
			                Math.max(w, selBounds.right + mRightStrip.getIntrinsicWidth()), h);
					break;
				}
				case LEFT:
				case RIGHT: {
					// For side docks, the tab's top and bottom take the place of its left and
					// right along the edge, and the height replaces the width as the far end.
					mLeftStrip.setBounds(Math.min(0, selBounds.top - mLeftStrip.getIntrinsicWidth()), 
			                h - mLeftStrip.getIntrinsicHeight(), selBounds.top, h);
			        mRightStrip.setBounds(selBounds.bottom, h - mRightStrip.getIntrinsicHeight(), 
			                Math.max(h, selBounds.bottom + mRightStrip.getIntrinsicWidth()), h);
					break;
				}
    		}
        	
            // Cleared so that later draws reuse these bounds until the size or selection changes
            // again.
            mStripMoved = false;
        }
        
        // draw tab bevel
        mLeftStrip.draw(canvas);
        mRightStrip.draw(canvas);
    }

    /**
     * Sets the current tab.
     * Out-of-range indexes are ignored.
     * 
     * @param index Which tab should be selected.
     */
    public void setCurrentTab(int index) {
        // The old tab is unselected before the new one is selected. The listener is not told about
        // the change here.
        if (index < 0 || index >= getChildCount())
            return;
        getChildAt(mSelectedTab).setSelected(false);
        mSelectedTab = index;
        getChildAt(mSelectedTab).setSelected(true);
        // The strips are moved on the next draw.
        mStripMoved = true;
    }

    public void focusCurrentTab(int index) {
        final int oldTab = mSelectedTab;
        setCurrentTab(index);
        // For a tab added through addView, gaining focus runs onFocusChange. That selects the tab
        // again and tells the listener, with clicked set to false.
        if (oldTab != index)
            getChildAt(index).requestFocus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        final int count = getChildCount();
        // Passes the enabled state on to each tab.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.setEnabled(enabled);
        }
    }
    
    // WARNING: layout params change - we need to force rebuild all children 
    // when we change dock position
    private void LayoutChildren()
    {
    	// Rebuilds the params of every child, because params made for the old direction would size
    	// the tabs along the wrong axis.
    	int count = getChildCount();
    	for (int i = 0; i < count; i++) {
            LayoutChild(getChildAt(i));
        }
    }
    
    private void LayoutChild(final View child)
    {
    	LayoutParams lp = null;
    	switch (getDockPosition()){
		case TOP:
		case BOTTOM:
			// In a row, each tab fills the height, and a weight of 1 gives every tab an equal
			// share of the width.
			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
	        	    ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
			break;
		case RIGHT:
		case LEFT:
		default:
			// In a column, a height of 0 with a weight of 1 gives each tab an equal share of the
			// height. Unknown dock values also use this layout.
			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
            0, 1.0f);
			break;
    	}
    	lp.setMargins(0, 0, 0, 0);
    	
    	// resize tab child layout
    	child.setLayoutParams(lp);
    }
    
    
    @Override
    public void addView(View child) {
    	// Params set by the caller are kept; only a child that has none gets the dock-based
    	// defaults.
    	if (child.getLayoutParams() == null) {
    		LayoutChild(child);
    	}

    	child.setFocusable(true);
    	child.setClickable(true);
    	
    	super.addView(child);
    	// The click index is fixed when the child is added, as its position at the end of the
    	// list.
    	child.setOnClickListener(new TabClickListener(getChildCount() - 1));
    	child.setOnFocusChangeListener(this);
    }
    
    void setTabSelectionListener(OnTabSelectionChanged listener) {
    	mSelectionChangedListener = listener;
    }

	public void onFocusChange(View v, boolean hasFocus) {
		
		// When the widget itself gains focus, focus moves on to the selected tab.
		if (v == this && hasFocus) {
			// pass focus on to the selected tab
            getChildAt(mSelectedTab).requestFocus();
            return;
		}
		
        // A tab that gains focus becomes the selected one, and the listener is told with clicked
        // set to false. Losing focus does nothing.
        if (hasFocus) {
            int i = 0;
            for(i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) == v) {
                    setCurrentTab(i);
                    mSelectionChangedListener.onTabSelectionChanged(i, false);
                    break;
                }
            }
        }	
	}

	interface OnTabSelectionChanged {
		/**
		 * Called when a tab is selected/unselected.
		 * 
		 * @param tabIndex The index of the tab that was selected/unselected
		 * @param clicked True if the tab was clicked, false if it got focus
		 */
		void onTabSelectionChanged(int tabIndex, boolean clicked);
	}

    private class TabClickListener implements OnClickListener {
        private final int mTabIndex;

        private TabClickListener(int tabIndex) {
            mTabIndex = tabIndex;
        }
        
        public void onClick(View v) {
                // A click only notifies the listener, with clicked set to true; it does not call
                // setCurrentTab itself.
                mSelectionChangedListener.onTabSelectionChanged(mTabIndex, true);
        }
    }
}
