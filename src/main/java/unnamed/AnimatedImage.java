package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class which represents an image made of one or more frames. Animated images can be
 * drawn to graphics objects and animated.
 */
public final class AnimatedImage
{
	private Image image;
	private int frameCount = 1;
	private String resourceName;
	private int animated = 0;
	private int frameIndex = 0;
	public boolean autoAdvance = true;

	/**
	 * Loads an AnimatedImage from the resource cache
	 * 
	 * @param name
	 *            name of the image to load
	 * @return an instance of that represents the AnimatedImage
	 */
	public static AnimatedImage load(String name)
	{
		// A name like img[3] selects frame 3 without auto-advance. A plain name auto-advances only
		// when the image is animated.
		String orig = name;
		int veci = 0;
		if ((veci = name.indexOf('[')) != -1)
		{
			name = name.substring(0, veci);
		}
		AnimatedImage image = (AnimatedImage) MIDPMoblet
				.getInstance().getStore().get("resource." + name + ".multi");
		if (image == null)
		{
			// A new image is created and registered in the store even if its resource is not
			// present yet; drawing retries the load.
			image = new AnimatedImage(name);
		}
		int fn = 0;
		// The condition veci > 0 requires at least one character before the bracket. An
		// unparsable index falls back to frame 0.
		if (veci > 0)
		{
			try
			{
				fn = Integer.parseInt(orig.substring(veci + 1, orig.indexOf(']')));
			}
			catch (NumberFormatException nfe)
			{
			}
		}
		image.frameIndex = fn;
		if (veci == -1 && image.animated == 1)
		{
			image.autoAdvance = true;
		}
		else
		{
			image.autoAdvance = false;
		}

		return image;

	}

	private AnimatedImage(String resourceName)
	{
		this.resourceName = resourceName;

		ensureLoaded();
		MIDPMoblet.getInstance().getStore().putObject(
				"resource." + resourceName + ".multi", this);
	}

	/**
	 * Creates a new AnimatedImage from a resourceName, with specified frames
	 * 
	 * @param resourceName
	 *            the name of the resource to load
	 * @param framesStr
	 *            The number of frames to parse from the image
	 */
	public AnimatedImage(String resourceName, String framesStr)																	
	{
		this.resourceName = resourceName;

		// Throws NumberFormatException for a non-numeric frames value.
		this.frameCount = (framesStr!=null)?Integer.parseInt(framesStr):1;
		this.image = MIDPMoblet.getInstance().loadImage(resourceName);
		if(this.frameCount > 1){
			this.animated = 1;
		}
	}

	private void ensureLoaded()
	{
		if(this.image != null){
			return;
		}
		NodeRef resource = MIDPMoblet.getInstance().getStore()
				.getEntry("resource." + resourceName + ".node");
		if (resource != null)
		{
			int res = resource.index;
			String frames = resource.document.getAttribute(res, "frames");
			if (frames != null)
			{
				try
				{
					frameCount = Integer.parseInt(frames);
					if (frameCount > 1)
						animated = 1;
				}
				catch (NumberFormatException nfe)
				{
					frameCount = 1;
				}
			}
			image = MIDPMoblet.getInstance().loadImage(resourceName);
		}
	}

	/**
	 * Draws the image to a Graphics object
	 * 
	 * @param g
	 *            the Graphics object to draw the image to
	 * @param yPos
	 *            the location to draw the image from
	 */
	public final void draw(Graphics g, int yPos) {
		if(image!= null){

			int frameWidth = getFrameWidth();
			int frameHeight = getFrameHeight();
		
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
		
			// The image is a horizontal strip of frames. The clip shows one frame, and the image
			// is shifted left by frameIndex times the width. For example, with 4 frames in a 120px
			// strip, frame 2 is drawn at x=-60.
			g.setClip(0, -yPos, frameWidth, frameHeight);
			g.drawImage(image, -(frameWidth * frameIndex), 0, Graphics.LEFT | Graphics.TOP);
			g.setClip(cx, cy, cw, ch);
		}
		else {
			// Nothing is drawn in this call; the load attempt takes effect on the next paint.
			ensureLoaded();
		}
	}																																		

	/**
	 * Gets the width of one frame of the AnimatedImage
	 * 
	 * @return the width of a frame
	 */
	public final int getFrameWidth()
	{
		if(image != null){
		// A frame count of 0 or less treats the whole image as one frame.
		if (frameCount > 0)
		{
			return image.getWidth() / frameCount;
		}
		else
		{
			return image.getWidth();
		}
		}else{
			return 0;
		}
	}

	/**
	 * Gets the height of one frame of the AnimatedImage
	 * 
	 * @return the height of a frame
	 */
	public final int getFrameHeight()
	{
		if(image != null){
			return image.getHeight();
		}else{
			return 0;
		}
	}

	/**
	 * Moves to the next frame in the AnimatedImage
	 */
	public final void nextFrame()
	{
		frameIndex++;
		if (frameIndex >= frameCount)
		{
			frameIndex = 0;
		}
	}
}
