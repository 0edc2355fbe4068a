/*
 * An image button that turns an upward drag into a switch from the home screen to the chart
 * screen. Upward moves of more than 20 pixels send 1.3 times the signed, negative distance to
 * HomeActivity's single instance via SyncView. Past 300 pixels up, the scroll is reset and
 * StartChart is called once. Small or downward moves reset the scroll with initScroll, and so do
 * release or cancel when no switch happened.
 */
package com.melrolia.near.view;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.melrolia.near.activity.HomeActivity;

public class ScrollUpBT extends ImageButton{


	private int lastX = 0, lastY = 0;  
	public boolean bool_GetDown = false;
	public boolean bool_NeedChange = false;
	
	public ScrollUpBT(Context context) {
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
		        	if(!bool_GetDown)
		        	{	lastX   = (int) ev.getRawX();  
		            	lastY   = (int) ev.getRawY();  
		            	Log.d("Refresh","Last Y="+lastY);
		            	
		            	bool_GetDown = true;
		        	}

		        	// The distance is signed, and negative means upward; the check below needs
		        	// more than 20 pixels of movement and an upward direction.
		        	int scross = (int) ev.getRawY()- lastY;
				        	if(bool_GetDown&&Math.abs(scross)>20&&ev.getRawY()<lastY)
				        	{
				            	if(!bool_NeedChange)
				                {
				            		Log.d("Refresh","move with down");
				            			// The negative distance is passed scaled, so a 100-pixel
				            			// upward drag sends -130.
				            			HomeActivity.getInstance().SyncView(getId(),(int)(scross*1.3));
				                
					                // dragged far enough upwards: switch to the chart screen
					                if(ev.getRawY()-lastY<-300&&!bool_NeedChange)
					                {
					                	// For example, Y 800 to 480 gives -320, which is below
					                	// -300, so the switch fires; the flag blocks repeats on
					                	// later moves.
					                	bool_NeedChange = true;
					                	HomeActivity.getInstance().initScroll();
					                	HomeActivity.getInstance().StartChart();
					                	
					                	
					                }
				                }
				        	}else
				        	{

			        			// Inside the 20-pixel zone or when dragging down, the scroll snaps
			        			// back on each move unless a switch already happened.
			        			if(!bool_NeedChange)
				        		
				        		{
				        			HomeActivity.getInstance().initScroll();
				        		}

				        	
				        	}
	        	
	            break;  
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP: 
	        	Log.d("Refresh","up");
	        	// Both flags are cleared on release or cancel, so the next press is handled on its
	        	// own.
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
