/*
 * A linear layout that turns a downward drag into a pull-to-refresh for the home screen. While
 * HomeActivity does not report b_freshing, moves past a 50-pixel dead zone send the distance to
 * SyncView, passing 201 rather than this view's id. A drag of more than 200 pixels marks the
 * gesture for refresh. On release a marked gesture calls RefreshView; otherwise initScroll resets
 * the scroll, and both flags are then cleared.
 */
package com.melrolia.near.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.melrolia.near.activity.HomeActivity;

public class ScrollDownLLBT extends LinearLayout{


	private int lastY = 0;  
	public boolean bool_GetDown = false;
	public boolean bool_NeedFresh = false;
	
	 public ScrollDownLLBT(Context context, AttributeSet attrs) {
	        super(context, attrs);
	 }
	 @Override
	    public boolean onTouchEvent(MotionEvent ev) {  
	        switch (ev.getAction()) {  
	        case MotionEvent.ACTION_DOWN:
	        	// No new gesture begins while a refresh is running.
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
	        	   
		        	if(!bool_GetDown)
		        	{	
		            	lastY   = (int) ev.getRawY();
		            	bool_GetDown = true;
		            }
		        	
		        	if(bool_GetDown)
		        	{Log.d("Refresh","move with down");
		            	
		                // The distance is signed, so only downward drags count: Y 300 to 530 gives
		                // 230, which passes both the 50-pixel dead zone and the 200-pixel refresh
		                // threshold.
		                int scross = (int) ev.getRawY() - lastY;
		                if(bool_GetDown&&scross>50)
		                {
		                	HomeActivity.getInstance().SyncView(201,scross);
			                
			                // dragged far enough: refresh on release
			                if(ev.getRawY()-lastY>200)
			                {
			                	// Once set, the flag stays set even if the finger moves back, so
			                	// release still refreshes.
			                	bool_NeedFresh = true;
			                }
		                }
		        	}
		        		
	           }
	        	
	            break;  
	        case MotionEvent.ACTION_UP: 
	        	Log.d("Refresh","up");
	        	// A release with no tracked down, such as one during a refresh, does nothing.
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
	        return true;  
	 }

	}
