/*
 * Draws a horizontal progress bar. A translucent rounded rectangle fills the view, a grey track
 * sits 10 px inside it, a white bar grows over the track with progress, and a green line marks the
 * middle. onSizeChanged stores the size that onDraw uses.
 */
package cz.selvinix.Ticketka;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class MojeTicketkyView extends View{
	
	private int w;
	private int h;

	Paint paintBackground = new Paint();
	Paint paintBackgroundLoading = new Paint();
	RectF rect = new RectF();
	
	Paint paintBackgroundLoadingStroke = new Paint();
	
	Paint paintLine = new Paint();
	
	/**
	 * Fraction of the track to fill, expected from 0 to 1; it starts at 0 in every constructor.
	 */
	float progress;
	
	public MojeTicketkyView(Context context) {
        super(context);
        // Each constructor sets the same colours; alpha 120 keeps the outer background
        // translucent.
        paintBackground.setARGB(120, 180,130,130);
        paintBackgroundLoading.setARGB(200, 200,200,200);
        
        paintBackgroundLoadingStroke.setARGB(255, 255,255,255);
        
        paintLine.setARGB(255, 35,137,45);
    
        progress = 0;
	}
	
	public MojeTicketkyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paintBackground.setARGB(120, 180,130,130);
        paintBackgroundLoading.setARGB(200, 200,200,200);
        
        paintBackgroundLoadingStroke.setARGB(255, 255,255,255);
        
        paintLine.setARGB(255, 35,137,45);
    
        progress = 0;
	}  

	public MojeTicketkyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintBackground.setARGB(120, 180,130,130);
        paintBackgroundLoading.setARGB(200, 200,200,200);
        
        paintBackgroundLoadingStroke.setARGB(255, 255,255,255);
        
        paintLine.setARGB(255, 35,137,45);
    
        progress = 0;
	}  

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Stored because onDraw has no other record of the size.
            this.w = w;
            this.h = h;
            super.onSizeChanged(w, h, oldw, oldh);
    }
	
	@Override
	public void onDraw(Canvas canvas) {
	   Log.d("ROZMERY", "WIDTH "+w+" HEIGHT "+h+" PROGRESS: "+progress);
	   
	   rect.bottom = h;
	   rect.left = 0;
	   rect.right = w;
	   rect.top = 0;
	   
	   canvas.drawRoundRect(rect, 8, 8, paintBackground);
	   
	   
	   rect.bottom = h-10;
	   rect.left = 10;
	   rect.right = w-10;
	   rect.top = 10;
	   
	   
	   canvas.drawRect(rect, paintBackgroundLoading);
	   
	   rect.bottom = h-10;
	   rect.left = 10;
	   // Example: w = 220 and progress 0.5 give right = 10 + 200 × 0.5 = 110, the middle of the
	   // track.
	   rect.right = 10+(w-20)*progress;
	   rect.top = 10;
	   
	   
	   canvas.drawRect(rect, paintBackgroundLoadingStroke);
	   
	   
	   
	   paintLine.setStrokeWidth(1);
	   // The vertical line sits at w/2, marking where progress 0.5 ends.
	   canvas.drawLine(w/2, 0, w/2, h, paintLine);

	}
}
