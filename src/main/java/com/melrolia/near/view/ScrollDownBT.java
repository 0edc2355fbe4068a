/*
 * An image button that turns a downward drag into a switch from the chart screen to the home
 * screen. Moves report the drag to ChartActivity's single instance through SyncView. Once the
 * finger is more than 300 pixels below the start, StartHome is called and bool_NeedChange blocks
 * further reports. Release or cancel resets the scroll with initScroll unless the switch already
 * happened, then clears both flags.
 */
package com.melrolia.near.view;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.melrolia.near.activity.ChartActivity;

public class ScrollDownBT extends ImageButton{


	private int lastX = 0, lastY = 0;  
	public boolean bool_GetDown = false;
	public boolean bool_NeedChange = false;
	
	public ScrollDownBT(Context context) {
		super(context);
	}

	 @Override
	    public boolean onTouchEvent(MotionEvent ev) {  
	        switch (ev.getAction()) {  
	        case MotionEvent.ACTION_DOWN:
	        	{	bool_GetDown = true;
	            	lastY   = (int) ev.getRawY();  
	            	Log.d("Refresh","Down Last Y="+lastY);
	            
				}
	            
	            break;  
	        case MotionEvent.ACTION_MOVE:
	        	
	        	
			
		        	Log.d("Refresh","move?"+ev.getRawY());
		        	// A move with no recorded down sets the baseline here.
		        	if(!bool_GetDown)
		        	{	lastX   = (int) ev.getRawX();  
		            	lastY   = (int) ev.getRawY();  
		            	Log.d("Refresh","Last Y="+lastY);
		            	
		            	bool_GetDown = true;
		        	}

		        	// The distance is signed: positive means the finger moved down the screen, and
		        	// upward drags give negative values that trigger nothing.
		        	int scross = (int) ev.getRawY()- lastY;
				        	// The first 50 pixels are a dead zone, so a drag from 400 to 430 sends
				        	// nothing.
				        	if(bool_GetDown&&scross>50)
				        	{
				            	if(!bool_NeedChange)
				                {
				            		Log.d("Refresh","move with down");
				            		ChartActivity.getInstance().SyncView(getId(),scross);
				                
					                // dragged far enough: switch to the home screen
					                if(ev.getRawY()-lastY>300&&!bool_NeedChange)
					                {
					                	// For example, Y 400 to 720 gives 320, so StartHome runs
					                	// once, and the flag stops it from running again on later
					                	// moves.
					                	bool_NeedChange = true;
					                	ChartActivity.getInstance().StartHome();					                	
					                }
				                }
				        	}
	        	
	            break;  
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP: 
	        	Log.d("Refresh","up");
	        	if(bool_GetDown)
	        	{
	          		// After a switch the scroll is left alone; otherwise initScroll snaps it back.
	          		if(!bool_NeedChange)
	        		
	        		{
	        			ChartActivity.getInstance().initScroll();
	        		}
	        		bool_GetDown = false;
	        		bool_NeedChange = false;
	        	}
	            break;  
	        }  
	        return true;  
	 } 

}
