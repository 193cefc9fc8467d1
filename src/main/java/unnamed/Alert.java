package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import javax.microedition.lcdui.Graphics;

/**
 * An object which presents an overlay alert box to the user
 */
public final class Alert implements KeyHandler
{
	/**
	 * Array positions are the alert type ids: 0=info up to 6=custom. TYPE_TITLES is indexed the
	 * same way, and custom has no title.
	 */
	private static final String[] TYPE_NAMES =  
	{
			"info",
			"warning",
			"error",
			"confirmation",
			"progress",
			"fatal",
			"custom" };

	private static final String[] TYPE_TITLES = 
	{
			"INFO",
			"WARNING",
			"ERROR",
			"CONFIRM",
			"PLEASE WAIT",
			"FATAL ERROR",
			null 
	};

	private String title = null;
	private String message = null;
	private AnimatedImage icon = null;
	public int type = 0;
	public int timeout = -1;
	public int lastKey = 32;

	public static int maxHeight;
	public int contentWidth;
	public int contentHeight;
	/**
	 * The screen size is read once, when the class loads.
	 */
	public static final int screenHeight = MIDPMoblet.getInstance().getCanvas().getHeight();
	public static final int screenWidth = MIDPMoblet.getInstance().getCanvas().getWidth();
	public boolean scrollable = true;
	public int lineHeight;

	public int scrollOffset = 0;
	public boolean allowDismiss = true;
	public Style style = Style.getStyle();
	// the alert's own style attribute; without one the alert follows the current style
	private String styleName = null;
	public Document parser = null;

	/**
	 * Creates a new empty Alert object
	 */
	public Alert()
	{
	}

	/**
	 * Creates a new Alert from an XML Parser reference
	 * 
	 * @param i
	 *            the index of the alert element in the document
	 * @param d
	 *            the Document which owns the alert element
	 * @see Document
	 */
	public Alert(int i, Document d)
	{
		parser = d;

		String to = null;
		String sty = null;
		String img = null;
		String title = null;
		String type = null;

		if (parser != null)
		{
			synchronized (parser)
			{
				parser.seek(i);

				to = parser.getAttribute("timeout");
				sty = parser.getAttribute("style");
				img = parser.getAttribute("image");
				title = parser.getAttribute("title");
				type = parser.getAttribute("type");

				parser.next();
				if (parser.getEventType() == 4)
				{
					message = parser.getText().trim();
				}
			}
		}

		if (to != null)
		{
			try
			{
				this.timeout = Integer.parseInt(to);
			}
			catch (NumberFormatException nfe)
			{
				this.timeout = -1;
			}
		}

		styleName = sty;
		if (sty != null)
			this.style = Style.loadStyle(sty);
		if (img != null)
		{
			try
			{
				this.icon = AnimatedImage.load(img);
			}
			catch (Exception e)
			{
				this.icon = null;
			}
		}

		if (title != null)
			this.title = title;

		if (type != null)
		{
			// An unknown type name leaves the type at 0 (info).
			for (int j = 0; j < TYPE_NAMES.length; j++)
			{
				if (type.equals(TYPE_NAMES[j]))
				{
					this.type = j;
				}
			}
		}
	}

	/**
	 * Creates a new Alert from a message, icon, and type
	 * 
	 * @param msg
	 *            the string containing the message to display in the alert
	 * @param icon
	 *            the animated image to be displayed in the icon area of the
	 *            alert. If null the standard icon for that alert type will be
	 *            displayed
	 * @param type
	 *            the id of the alert type
	 */
	public Alert(String msg, AnimatedImage icon, int type)
	{
		this.message = msg;
		this.icon = icon;
		this.type = type;
	}

	/**
	 * Returns the dialog height: the content plus padding, capped at maxHeight. Text is measured
	 * with write set to false and is not drawn.
	 */
	private int layoutContent(Graphics g)
	{
		this.lineHeight = g.getFont().getHeight();
		// determine content height
		contentHeight = 0;

		// Falls back to the style's icon for the type; confirmation and custom have none.
		if (this.icon == null ||  this.icon.getFrameHeight() == 0)
		{
			String iconName = null;
			// use the style's default icon
			switch (type)
			{
			case 0:
				iconName = style.getIconName("info");
				break;
			case 1:
				iconName = style.getIconName("warning");
				break;
			case 2:
				iconName = style.getIconName("error");
				break;
			case 4:
				iconName = style.getIconName("progress");
				break;
			case 5:
				iconName = style.getIconName("fatal");
				break;
			default:
				break;
			}
			if (iconName != null)
			{
				this.icon = AnimatedImage.load(iconName);
			}
		}
		if (this.icon != null)
			contentHeight += this.icon.getFrameHeight() + 5;

		g.setFont(UiFonts.boldFont);
		if (title != null)
		{
			contentHeight += UiFonts.drawWrappedText(g, title.toCharArray(),
					9, 10, contentWidth - 10, false, Graphics.LEFT
							| Graphics.TOP);
			contentHeight += 5;
		}
		g.setFont(UiFonts.plainFont);
		if (this.message != null)
		{
			contentHeight += UiFonts.drawWrappedText(g, message.toCharArray(),
					9, 10, contentWidth - 10, false, Graphics.LEFT
							| Graphics.TOP);
			contentHeight += 5;
		}
		// One extra line is reserved below the text.
		if(title != null || message != null){
			contentHeight += lineHeight;
		}

		// adjust height to not go offscreen
		if (contentHeight > maxHeight)
		{
			scrollable = true;
		}
		else
		{
			return contentHeight + 5;
		}
		return maxHeight;
	}

	/**
	 * Draws the alert to a graphics context
	 * 
	 * @param g
	 *            the graphics object to draw the alert to
	 */
	public final void paint(Graphics g)
	{
		if (styleName == null)
			style = Style.getStyle();
		// determine available area
		maxHeight = screenHeight - 10;
		contentWidth = screenWidth - 10 - 1;

		// layout content and determine height
		maxHeight = layoutContent(g);
		// make sure the alert will draw right in the middle of the screen
		int yOffset = ((screenHeight - maxHeight) / 2);

		// store clip
		int cx = g.getClipX();
		int cy = g.getClipY();
		int ch = g.getClipHeight();
		int cw = g.getClipWidth();

		// draw dialog background
		g.setColor(style.getColor("alertbackground"));
		g.fillRoundRect(4, yOffset, contentWidth, maxHeight, 10, 10);
		g.setColor(style.getColor("alertborder"));
		g.drawRoundRect(4, yOffset, contentWidth, maxHeight, 10, 10);

		// draw text
		yOffset += 5;
		contentWidth -= 10;
		maxHeight -= 12;
		int realOffset = yOffset + scrollOffset;

		if (icon != null)
		{
			int iconWidth = icon.getFrameWidth();
			int iconHeight = icon.getFrameHeight();

			int dx = 9 + ((contentWidth / 2) - (iconWidth / 2));
			g.translate(dx, realOffset);
			// The clip is set in translated coordinates; AnimatedImage.draw replaces it with a
			// one-frame clip.
			g.setClip(0, -scrollOffset, cw, ch);
			try
			{
				this.icon.draw(g, scrollOffset);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			g.translate(-dx, -realOffset);
			g.setClip(0, realOffset - scrollOffset - 2, contentWidth + 8, maxHeight + 4);
			realOffset += iconHeight + 5;
		}
		else
		{
			g.setClip(7, realOffset - scrollOffset - 2, contentWidth + 4, maxHeight + 4);
		}

		g.setColor(style.getColor("alertforeground"));
		g.setFont(UiFonts.boldFont);
		int height = g.getFont().getHeight();
		// draw title
		if (title != null)
		{
			if (g.getFont().stringWidth(title) > contentWidth)
			{
				realOffset += UiFonts.drawWrappedText(g, title.toCharArray(), (contentWidth / 2) + 9, realOffset, contentWidth, true, Graphics.HCENTER | Graphics.TOP);
			}
			else
			{
				g.drawString(title, (contentWidth / 2) + 9, realOffset, Graphics.HCENTER | Graphics.TOP);
				realOffset += height;
			}
		}
		else if (TYPE_TITLES[type] != null)
		{
			// A custom alert (type 6) without a title draws none.
			g.drawString(TYPE_TITLES[type], (contentWidth / 2) + 9, realOffset, Graphics.HCENTER | Graphics.TOP);
			realOffset += height;
		}

		// draw message
		g.setFont(UiFonts.plainFont);
		if (this.message != null)
		{
			if (g.getFont().stringWidth(message) > contentWidth)
			{
				UiFonts.drawWrappedText(g, this.message.toCharArray(), (contentWidth / 2) + 9, realOffset, contentWidth, true, Graphics.HCENTER | Graphics.TOP);
			}
			else
			{
				char[] chars = message.toCharArray();
				g.drawChars(chars, 0, chars.length, (contentWidth / 2) + 9, realOffset, Graphics.HCENTER | Graphics.TOP);
				realOffset += g.getFont().getHeight();
			}
		}

		// restore clip and draw scroll indicator
		g.setClip(cx, cy, cw, ch);
		// The down arrow shows only while more content lies below the visible area.
		if (scrollable && scrollOffset + contentHeight > maxHeight + 10)
		{
			int t = 0;
			int newOffset = ((screenHeight - maxHeight) / 2);
			for (t = 0; t < 3; t++)
			{
				g.drawLine(9 + (contentWidth / 2) - 2 + (t * 2), newOffset + maxHeight + 2 + t, 9 + (contentWidth / 2) + 7 - (t * 2), newOffset + maxHeight + 2 + t);
			}
		}

		// The icon advances a frame on every paint and keeps rescheduling, every 500 ms.
		if (this.icon != null && this.icon.autoAdvance)
		{
			icon.nextFrame();
			MIDPMoblet.getInstance().getCanvas()
					.scheduleRepaint(500);
		}
	}

	/**
	 * Gets the HandlerFlags for the Alert
	 * 
	 * @returns HandlerFlags as an int
	 */
	public final int getInteractionFlags()
	{
		// The values returned here are flag bits read by the canvas. Without a timeout, message
		// types use 32; otherwise 8192 applies.
		int inputFlags = 8192;
		switch(type){
		case 0:
		case 1:
		case 2:
		case 6:
			if(this.timeout == -1){
				inputFlags = 32;	
			}
			break;
		case 3:
			inputFlags = 544;
			break;
		case 4:
			if(allowDismiss){
				inputFlags = 512;
			}
			break;
		case 5:
			inputFlags = 2048;
			break;
		default:
			break;
		}
		return inputFlags;
	}

	/**
	 * Overridden method to implement the KeyHandler interface
	 */
	public final void handleKey(int key)
	{
		switch (key)
		{
		// The scroll offset is 0 or negative; scrolling up stops at 0.
		case 210:
			// scroll content up
			if (scrollOffset < 0)
			{
				scrollOffset += this.lineHeight;
				MIDPMoblet.getInstance().getCanvas()
						.scheduleRepaint(0);
				return;
			}
			break;
		case 211:
			// scroll content down
			if (scrollable && scrollOffset + contentHeight > maxHeight + 10)
			{
				scrollOffset -= this.lineHeight;
				MIDPMoblet.getInstance().getCanvas()
						.scheduleRepaint(0);
				return;
			}
			break;
		case 512:
			// dismiss the dialog
			ActionRunner.cancelAll();
			// There is no break here, so the dismiss key also falls through and is recorded in
			// lastKey.
			dismiss();
		default:
			// default behavior for unhandled keys
			this.lastKey = key;
			break;
		}
	}

	/**
	 * Immediately changes the type of the Alert and displays it.
	 * 
	 * @param type
	 *            the type of alert to display
	 * @param msg
	 *            the message to set the alert to display
	 * @see Alert
	 */
	public final synchronized void show(int type, String msg)
	{
		if (this.type != type || this.message == null || !this.message.equals(msg))
		{
			// error, warning and fatal alerts keep their content
			if (this.type != 2 && this.type != 1 && this.type != 5)
			{
				this.type = type;
				this.message = msg;
			}
		}
		else
		{
			return;
		}
		timeout = -1;
		display();
	}

	/**
	 * Displays the alert to the user
	 */
	public final void display()
	{
		MIDPMoblet.getInstance().getCanvas()
				.pushDialog(this);
	}

	/**
	 * Hides the alert from display
	 */
	public final void dismiss()
	{
		MIDPMoblet.getInstance().getCanvas()
				.removeDialog(this);
	}

}
