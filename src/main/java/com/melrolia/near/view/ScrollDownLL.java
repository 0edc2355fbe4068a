/*
 * A linear layout that lets a downward drag over it switch from the chart screen to the home
 * screen. Drag distance past a 50-pixel dead zone is scaled by 1.3 and sent to ChartActivity's
 * single instance via SyncView. Past 300 pixels the scroll is reset and StartHome is called once.
 * Any move inside the dead zone or above the start resets the scroll with initScroll, and so does
 * release or cancel when no switch occurred.
 */
package com.melrolia.near.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.melrolia.near.activity.ChartActivity;

public class ScrollDownLL extends LinearLayout{


	private int lastY = 0;  
	public boolean bool_GetDown = false;
	public boolean bool_NeedChange = false;
	
	 /**
	  * The (Context, AttributeSet) constructor is the one used when the layout is inflated from
	  * XML.
	  */
	 public ScrollDownLL(Context context, AttributeSet attrs) {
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
	        	
			
		        	if(!bool_GetDown)
		        	{	lastY   = (int) ev.getRawY();
		            	Log.d("Refresh","Last Y="+lastY);
		            	
		            	bool_GetDown = true;
		        	}

		        	int scross = (int) ev.getRawY()- lastY;
				        	if(bool_GetDown&&scross>50)
				        	{
				            	if(!bool_NeedChange)
				                {
				            		Log.d("Refresh","move with down");
				            		// SyncView receives 1.3 times the finger distance, so a
				            		// 100-pixel drag is sent as 130.
				            		ChartActivity.getInstance().SyncView(getId(),(int)(scross*1.3));	                
					                // dragged far enough: switch to the home screen
					                if(ev.getRawY()-lastY>300&&!bool_NeedChange)
					                {
					                	// The flag is set first, then the scroll is reset and the
					                	// home screen started, so none of these repeat on later
					                	// moves.
					                	bool_NeedChange = true;
					                	ChartActivity.getInstance().initScroll();
					                	ChartActivity.getInstance().StartHome();					                	
					                }
				                }
				        	}else
				        	{

			        			// Inside the dead zone or above the start, the scroll is reset on
			        			// every move until a switch has happened.
			        			if(!bool_NeedChange)
				        		
				        		{
				        			ChartActivity.getInstance().initScroll();
				        		}

				        	
				        	}
	            break;  
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP: 
	        	Log.d("Refresh","up");
	        	// Release or cancel clears both flags so the next press begins a new gesture.
	        	if(bool_GetDown)
	        	{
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
