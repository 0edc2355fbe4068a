/*
 * A button that turns a vertical drag into a pull-to-refresh gesture for the home screen. Each
 * move reports the drag distance to HomeActivity's single instance through SyncView. Release
 * either calls RefreshView or calls initScroll to reset the scroll. Two public flags carry state
 * from down through move to up, and nothing is tracked while HomeActivity reports b_freshing.
 */
package com.melrolia.near.view;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

import com.melrolia.near.activity.HomeActivity;

public class RefreshBT extends Button{

	/**
	 * lastY is the raw screen Y where the drag started and is the baseline for every distance.
	 */
	private int lastX = 0, lastY = 0;  
	public boolean bool_GetDown = false;
	public boolean bool_NeedFresh = false;
	
	public RefreshBT(Context context) {
		super(context);
	}

	 @Override
	    public boolean onTouchEvent(MotionEvent ev) {  
	        switch (ev.getAction()) {  
	        case MotionEvent.ACTION_DOWN:
	        	// Tracking starts only when no refresh is running, so a press during a refresh is
	        	// ignored.
	        	if(!HomeActivity.getInstance().b_freshing)
	        	{
	        		bool_GetDown = true;
	            	lastY   = (int) ev.getRawY();  
	            	Log.d("Refresh","Down");
	            
	        	}
	            
	            break;  
	        case MotionEvent.ACTION_MOVE:
	        	Log.d("Refresh","move?");
	           if(!HomeActivity.getInstance().b_freshing)
	           {
	        	   
		        	// If the down was skipped, the first accepted move sets the baseline, so
		        	// distances count from here.
		        	if(!bool_GetDown)
		        	{	lastX   = (int) ev.getRawX();  
		            	lastY   = (int) ev.getRawY();
		            	bool_GetDown = true;
		            }
		        	
		        	if(bool_GetDown)
		        	{Log.d("Refresh","move with down");
		            	
		                // The distance is absolute, so dragging up counts the same as dragging
		                // down: Y 500 to 280 gives 220, which passes the 200 threshold.
		                int scross = Math.abs((int) ev.getRawY() - lastY);
		                HomeActivity.getInstance().SyncView(getId(),scross);
		                
		                // dragged far enough: refresh on release
		                if(Math.abs((int) ev.getRawY() - lastY)>200)
		                {
		                	bool_NeedFresh = true;
		                }
		        	}
		        	
	           }
	        	
	            break;  
	        case MotionEvent.ACTION_UP: 
	        	Log.d("Refresh","up");
	        	// Both flags are cleared after acting, so the next press starts a fresh gesture.
	        	if(bool_GetDown)
	        	{
	        		if(bool_NeedFresh)
	        		
	        		{
	        			HomeActivity.getInstance().RefreshView();
	        			Log.d("Refresh","up wiht Refresh");
	        		}
	        		else
	        		{
	        			HomeActivity.getInstance().initScroll();
	        		}
	        		bool_GetDown = false;
	        		bool_NeedFresh = false;
	        	}
	            break;  
	        }  
	        // Returning true consumes the event, so this view keeps receiving the rest of the
	        // gesture.
	        return true;
	 }  

}
