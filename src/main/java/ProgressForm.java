/*
 * A Canvas that draws a progress bar, a percent figure and a label; Id3Reader and Joiner set label
 * and call setProgress from their worker threads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ProgressForm extends Canvas {

	public int width;
	public int height;
	public int max;
	public int progress = 0;
	public String label = "";
	
	public ProgressForm(final int newMax) {
		width = getWidth();
		height = getHeight();
		max = newMax;
	}
	
	public final void paint(final Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);
		
		g.setColor(0, 0, 0);
		g.drawRect(9, 20, width - 19, 29);
		
		g.setColor(0, 255, 0);
		// Fill width scales by progress/max: width 240, progress 50 and max 200 fill 55 pixels and
		// show 25 %. max must be nonzero.
		g.fillRect(10, 21, (width - 20) * progress / max, 28);
		
		g.setColor(0, 0, 0);
		g.drawString(progress * 100 / max + " %", width / 2 - 10, 
				25, Graphics.TOP | Graphics.LEFT);
		
		g.drawString(label, 10, 55, Graphics.TOP | Graphics.LEFT);
	}
	
	// Can use in other threads for new data
	public final void setProgress(final int newProgress) {
		progress = newProgress;
		// Makes the pending paint finish before returning.
		this.repaint();
		this.serviceRepaints();
	}
}
