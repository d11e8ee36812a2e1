package com.fennenia.framework;

import android.view.MotionEvent;

/*
 * This handler is responsible for handling multi touch event
 * Input MotionEvent not MultiTouchEvent
 * for performance consideration, use a float[10] buffer to receive x,y first
 * then call listener directly
 */
public class MultiTouchHandler{

	MultiTouchListener listener;
	boolean mMultiTouchEnabled = false;
	
	/**
	 * Indexed by pointer id, so ids 10 or above overflow these arrays.
	 */
	float x[] = new float[10];
	float y[] = new float[10];
	boolean touched[] = new boolean[10];
	
	public MultiTouchHandler(MultiTouchListener listener) {
		super();
		this.listener = listener;
	}
	
	
	public void SetMultiTouchEnabled(boolean multiTouch) {

		mMultiTouchEnabled = multiTouch;
	}
	
	public boolean onTouchEvent(MotionEvent event){
		int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
		
		// For pointer down and up, the index of the pointer that changed is packed into the
		// action.
		int actionPointerIndex
		= (event.getAction() &
		MotionEvent.ACTION_POINTER_INDEX_MASK)
		>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		
		int id =event.getPointerId(actionPointerIndex);
		
		// With multi-touch off, only pointer id 0 is reported; other events are consumed without
		// callbacks.
		if(id!=0 && !mMultiTouchEnabled)
			return true;
		
		switch (maskedAction)
		{
		case MotionEvent.ACTION_DOWN :
		case MotionEvent.ACTION_POINTER_DOWN : {
			touched[id] = true;
			
			// Coordinates are truncated to whole pixels.
			x[id] = (int)event.getX(actionPointerIndex);
			y[id] = (int)event.getY(actionPointerIndex);
			
			if (listener != null)
				listener.OnTouchBegin(id, (int)x[id], (int)y[id]);
			
			break;
		}

		case MotionEvent.ACTION_UP :
		case MotionEvent.ACTION_POINTER_UP :
		case MotionEvent.ACTION_CANCEL :{
			// A cancel ends every pointer of the gesture; an up ends only the one that changed.
			int last = maskedAction == MotionEvent.ACTION_CANCEL ? event.getPointerCount() - 1 : actionPointerIndex;
			for(int i = actionPointerIndex; i <= last; ++i){
				id = event.getPointerId(i);
				// An end is reported only for a pointer whose begin was seen.
				if (touched[id] == true) {
					touched[id] = false;

					x[id] = (int)event.getX(i);
					y[id] = (int)event.getY(i);

					if (listener != null)
						listener.OnTouchEnd(id, (int)x[id], (int)y[id]);
				}
			}
			break;
		}
		case MotionEvent.ACTION_MOVE :{
			int pointerCount = event.getPointerCount();
			// Moves carry every pointer, so each one is reported.
			for(int i=0;i< pointerCount;++i){
				id = event.getPointerId(i);
				// With multi-touch off, only pointer id 0 is reported.
				if(id!=0 && !mMultiTouchEnabled)
					continue;
				x[id] = (int)event.getX(i);
				y[id] = (int)event.getY(i);

				if (listener != null)
					listener.OnTouchMove(id, (int)x[id], (int)y[id]);
			}
			break;
		}
		}
		
		return true;
	}
}
