/*
 * A linear layout that turns an upward drag over it into a switch from the home screen to the
 * chart screen. It follows the same steps as ScrollUpBT: a 20-pixel dead zone, 1.3 scaling of the
 * negative distance into HomeActivity's SyncView, and initScroll for small, downward or finished
 * gestures. Here the switch fires at 200 pixels upward instead of 300, and the layout is built
 * from XML attributes.
 */
package com.melrolia.near.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.melrolia.near.activity.HomeActivity;

public class ScrollUpLL extends LinearLayout{


	private int lastY = 0;  
	public boolean bool_GetDown = false;
	public boolean bool_NeedChange = false;
	
	 /**
	  * The (Context, AttributeSet) constructor is the one used when the layout is inflated from
	  * XML.
	  */
	 public ScrollUpLL(Context context, AttributeSet attrs) {
	        super(context, attrs);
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
	        	
			
		        	// Without a recorded down, the first move becomes the baseline, so its
		        	// distance is zero and the scroll is reset.
		        	if(!bool_GetDown)
		        	{	lastY   = (int) ev.getRawY();  
		            	Log.d("Refresh","Last Y="+lastY);
		            	bool_GetDown = true;
		        	}

		        	int scross = (int) ev.getRawY()- lastY;
				        	if(bool_GetDown&&Math.abs(scross)>20&&ev.getRawY()<lastY)
				        	{
				            	if(!bool_NeedChange)
				                {
				            		Log.d("Refresh","move with down");
				            		// A 100-pixel upward drag is sent as -130.
				            		HomeActivity.getInstance().SyncView(getId(),(int)(scross*1.3));	                
					                // dragged far enough upwards: switch to the chart screen
					                if(ev.getRawY()-lastY<-200&&!bool_NeedChange)
					                {
					                	// This is reached when the finger is more than 200 pixels
					                	// above the start, for example Y 700 to 480 gives -220;
					                	// the flag is set before the calls so later moves skip
					                	// this block.
					                	bool_NeedChange = true;
					                	HomeActivity.getInstance().initScroll();
					                	HomeActivity.getInstance().StartChart();
					                	
					                	
					                }
				                }
				        	}else
				        	{

			        			if(!bool_NeedChange)
				        		
				        		{
				        			HomeActivity.getInstance().initScroll();
				        		}

				        	
				        	}
	            break;  
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP: 
	        	Log.d("Refresh","up");
	        	// Release or cancel resets the scroll only if no switch happened, then clears both
	        	// flags for the next gesture.
	        	if(bool_GetDown)
	        	{
	          		if(!bool_NeedChange)
	        		
	        		{
	        			HomeActivity.getInstance().initScroll();
	        		}
	        		bool_GetDown = false;
	        		bool_NeedChange = false;
	        	}
	            break;  
	        }  
	        return true;  
	 }

	}
