/*
 * Holds the shared fonts and the text and rectangle drawing helpers used by the UI. Four
 * proportional fonts are built at the device's default size, and bold falls back to plain when the
 * two measure the same. getLineHeight caches the tallest of the four fonts. fillGradientRect draws
 * a gradient only when both the moblet and the current style allow it, and a flat fill otherwise.
 * drawWrappedText measures text and, if write is true, draws it, returning the height used; with
 * write false it only measures.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UiFonts
{
	public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.getDefaultFont().getSize());
	public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.getDefaultFont().getSize());
	public static Font italicFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_ITALIC, Font.getDefaultFont().getSize());
	public static Font underlinedFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_UNDERLINED, Font.getDefaultFont().getSize());
	private static int cachedLineHeight = -1;

	static
	{
		// If bold 'W' is as wide as plain 'W', bold is replaced by plain, so both fonts measure
		// identically.
		if (boldFont.charWidth('W') == plainFont.charWidth('W')) boldFont = plainFont;
	}

	public static int getLineHeight()
	{
		// A value of -1 means not yet computed; the value is computed once, on the first call.
		if (cachedLineHeight == -1)
		{
			int h1, h2;
			h1 = plainFont.getHeight();
			h2 = italicFont.getHeight();
			h1 = h1 > h2 ? h1 : h2;

			h2 = boldFont.getHeight();
			int h3 = underlinedFont.getHeight();
			h2 = h2 > h3 ? h2 : h3;

			cachedLineHeight = h1 > h2 ? h1 : h2;
		}
		return cachedLineHeight;
	}
	
	public static void fillGradientRect(Graphics g, int x, int y, int width, int height, boolean vertical)
	{
		boolean midpOK = MIDPMoblet.getInstance().isShowGradient();
		boolean styleOK = Style.getStyle().isGradient();
		int val = 0;
		if (midpOK && styleOK)
		{
			int color = g.getColor();
			if (vertical)
			{
				// Rows are painted from the bottom up, and each row adds 2 more to every RGB
				// channel, capped at 255. A red channel of 240 reaches 255 on the ninth row
				// painted, where the added value is 16.
				for (int i = y + height - 1; i >= y; i--)
				{
					g.setColor(
							(color & 0xFF000000) + 
							(( Math.min(255, ((color & 0x00FF0000) >> 16) + val) ) << 16) + 
							(( Math.min(255, ((color & 0x0000FF00) >> 8 ) + val) ) << 8) +
							 ( Math.min(255,  (color & 0x000000FF) + val) ));
					g.fillRect(x, i, width, 1);
					val+=2;
				}
				g.setColor(color);
				// The top row is repainted in the original colour, which is also restored for
				// later drawing.
				g.fillRect(x, y, width, 1);
			}
			else
			{
				for (int i = x + width - 1; i >= x; i--)
				{
					g.setColor(
							(color & 0xFF000000) + 
							(( Math.min(255, ((color & 0x00FF0000) >> 16) + val) ) << 16) + 
							(( Math.min(255, ((color & 0x0000FF00) >> 8 ) + val) ) << 8) +
							 ( Math.min(255,  (color & 0x000000FF) + val) ));
					g.fillRect(i, y, 1, height);
					// Columns brighten by 20 each, so a horizontal gradient saturates ten times
					// faster than a vertical one.
					val+=20;
				}
				g.setColor(color);
				g.fillRect(x, y, 1, height);
			}
		}
		else {
			g.fillRect(x, y, width, height);
		}
	}

	public static int drawWrappedText(Graphics g, char[] text, int x, int y,
			int width, boolean write, int alignment)
	{
		int totalh = 0;
		// Text strictly narrower than the width is drawn as a single line, and the result is one
		// font height.
		if (g.getFont().charsWidth(text, 0, text.length) < width)
		{
			if (write) g.drawChars(text, 0, text.length, x, y, alignment);
			return g.getFont().getHeight();
		}
		else
		{
			int h = g.getFont().getHeight();

			// Each line takes at least one character, so a character wider than the width still
			// gets a line of its own.
			for (int current = 1, last = 0; last < text.length;)
			{
				int breakPos = -1;
				current = last;
				for (int i = last; i < text.length; i++)
				{
					int len = g.getFont().charsWidth(text, last, i + 1 - last);
					if (len <= width)
					{
						if (text[i] == ' ')
						{
							breakPos = i;
						}
						current = i;
					}
					else
					{
						// line is full: break at the last space if there is one
						if (breakPos != -1 && breakPos < text.length - 1)
						{
							current = breakPos;
						}
						break;
					}
				}

				if (write)
					g.drawChars(text, last, current - last + 1, x, y, alignment);
				totalh += h;
				y += h;
				// The next line starts after current, so a space chosen as the break point stays
				// at the end of the line before.
				last = current + 1;
			}
			// The result is the number of lines times the font height, the same amount y advanced
			// by.
			return totalh;
		}
	}
}
