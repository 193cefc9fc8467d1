package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CalendarPanel extends ScrollList implements KeyHandler
{
	public int startOffset; // Sunday = 0 etc

	public String text = null;

	/** Current length of text **/
	public int maxLength = -1;

	public int margin = 5;

	public int activeForeground;

	public int foreground;

	public char[] dayChars = { 'S', 'M', 'T', 'W', 'T', 'F', 'S' };

	public String[] monthNames = { "January", "February", "March", "April", "May", "June", "July", "August",
			"September", "October", "November", "December" };

	public char[] monthDays = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	public String[] monthTitles = monthNames;

	public int rows = 6;

	public int columns = 7;

	public int gap = 3;

	public int cellWidth;

	public Calendar calendar;

	public int today;

	// -1 backward only, 1 forward only, 0 no constraint
	public int constrain;

	public int monthsForward, monthsBack, pending;

	public int dayOffset;

	public CalendarPanel()
	{
		activeForeground = theme.getColor("activeforeground");
		foreground = theme.getColor("foreground");

		// Evaluate constants
		cellWidth = (screenWidth - gap * 2) / columns;

		// Get current date
		calendar = Calendar.getInstance();
		today = calendar.get(Calendar.DATE);

		// Work out offset for day 1 in the current month
		Calendar monthZero = Calendar.getInstance();
		monthZero.set(Calendar.DATE, 1);
		startOffset = monthZero.get(Calendar.DAY_OF_WEEK) - 1;
	}

	public CalendarPanel(String current)
	{
		this();
		int firstSlash, secondSlash;
		
		// Place value in panel
		if ((firstSlash = current.indexOf('/')) != -1)
		{
			secondSlash = current.indexOf('/', firstSlash + 1);
			
			calendar.set(Calendar.MONTH, Integer.parseInt(current.substring(0, firstSlash)) - 1);
			calendar.set(Calendar.DATE, Integer.parseInt(current.substring(firstSlash + 1, secondSlash)));
			calendar.set(Calendar.YEAR, Integer.parseInt(current.substring(secondSlash + 1)));
			
			// Initialise today
			today = calendar.get(Calendar.DATE);
		}

		// Work out offset for day 1 in this month
		Calendar monthZero = Calendar.getInstance();
		monthZero.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		monthZero.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		monthZero.set(Calendar.DATE, 1);
		
		startOffset = monthZero.get(Calendar.DAY_OF_WEEK) - 1;
	}

	// Paint panel
	public final void paint(Graphics g)
	{
		paintBackground(g);
		
		// Vertical title size
		int titleHeight, dayHeight;
		
		// Get the default font
		g.setFont(UiFonts.plainFont);
		titleHeight = g.getFont().getHeight();
		dayHeight = g.getFont().getHeight();

		// Draw month and year
		drawHeader(g, 1);

		// Draw day title
		drawDayLabels(g, 1 + titleHeight + 2);

		// Draw separator line
		drawSeparator(g, 1 + titleHeight + 2 + dayHeight + 1);

		// Draw days
		drawDays(g, 1 + titleHeight + 2 + dayHeight + 1 + 2);
	}

	// draw header lines
	private void drawSeparator(Graphics g, int curY)
	{
		g.drawLine(margin, curY, screenWidth - margin * 2, curY);
	}

	// Draw month header at centre
	private void drawHeader(Graphics g, int vertical)
	{
		// Header
		g.setColor(activeForeground);

		// Display header at screen centre
		g.drawString(monthNames[calendar.get(Calendar.MONTH)] + "   " + calendar.get(Calendar.YEAR), screenWidth / 2, vertical + 1,
				Graphics.TOP | Graphics.HCENTER);
	}

	// Draw day labels
	private void drawDayLabels(Graphics g, int vertical)
	{
		int bound = dayChars.length;

		for (int i = 0; i < bound; i++)
		{
			// Calculate day label location
			g.setColor(foreground);
			char c = dayChars[i];

			int x = gap + // Left border gap
					cellWidth + // Skip first cellWidth
					cellWidth * (i % columns);

			// Draw the day label
			g.drawChar(c, x - cellWidth / 2, vertical, Graphics.TOP | Graphics.HCENTER);

			g.setColor(foreground);
		}
	}

	// Draw all days for a given month
	private void drawDays(Graphics g, int yOffset)
	{
		int h = screenHeight - yOffset;
		int w = screenWidth - gap * 2 - yOffset;
		if (w < h)
			h = w;

		int fontHeight = g.getFont().getHeight();
		int cellHeight = fontHeight + (h - fontHeight * rows) / rows;

		char dayCount = daysInMonth(calendar.get(Calendar.MONTH));
		int day = calendar.get(Calendar.DATE);

		g.setFont(UiFonts.plainFont);

		for (int i = 0; i < dayCount; i++)
		{
			int offset = i + startOffset;
			int row = offset / columns;
			int column = offset % columns;

			int xPos = gap + cellWidth * column;
			int yPos = yOffset + cellHeight * row;

			// Highlight the selected day
			if (day == i + 1)
			{
				g.setColor(theme.getColor("activebackground"));
				g.fillRect(xPos, yPos, cellWidth, cellHeight);
				g.setColor(theme.getColor("activeforeground"));
			}

			// Indicate days earlier than today if constrained
			if (constrain > 0)
			{
				if (i + 1 < today && pending == 0)
				{
					g.setColor(theme.getColor("background"));
					g.fillRect(xPos, yPos, cellWidth, cellHeight);

					g.setColor(theme.getColor("disabledforeground"));
				}
			}

			// Indicate days later than today if constrained
			if (constrain < 0)
			{
				if (i + 1 > today && pending == 0)
				{
					g.setColor(theme.getColor("background"));
					g.fillRect(xPos, yPos, cellWidth, cellHeight);

					g.setColor(theme.getColor("disabledforeground"));
				}
			}

			g.drawString(String.valueOf(i + 1), xPos + cellWidth / 2, yPos + cellHeight / 2 - fontHeight / 2,
					Graphics.TOP | Graphics.HCENTER);
			g.setColor(foreground);
		}
	}

	// Handle key press
	public final void handleKey(int code)
	{
		int day = calendar.get(Calendar.DATE);
		int month = calendar.get(Calendar.MONTH);

		// With a scroll wheel, up/down move by single days
		if (MIDPMoblet.getInstance().hasScrollWheel())
		{
			if (code == 210)
				code = 212;
			else if (code == 211)
				code = 213;
		}

		switch (code)
		{
		// Accept the selected date
		case 10:
		case 13:
		case 16:
		case 256:
			text = "" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DATE) + "/" + calendar.get(Calendar.YEAR);

			if (text != null)
			{
				source.setAttribute(itemIndex, "value", text);
			}
			MainCanvas.setBusy(true);
			ActionRunner.scheduleTask(new BackAction());
			MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
			break;
		case Canvas.KEY_POUND:
			text = text + " ";
			maxLength++;
			MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
			break;

		// Move up a week (try to switch months if required)
		case 210:
			// Check date constraints
			if (constrain > 0 && dayOffset - columns < 0)
				break;

			day -= columns;
			dayOffset -= columns;
			if (day < 1)
			{
				if (monthsBack > 0)
				{
					// Subtract amount of pending days
					day = daysInMonth(previousMonth()) + day;
					
					monthsBack--;
					monthsForward++;
					pending--;
				} else
				{
					day += columns;
					dayOffset += columns;
				}
			}
			MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
			break;
		// Move down a week
		case 211:
			// Check date constraints
			if (constrain < 0 && dayOffset + columns > 0)
				break;

			day += columns;
			dayOffset += columns;

			if (day > daysInMonth(month))
			{
				if (monthsForward > 0)
				{
					day = day - daysInMonth(month);
					nextMonth();

					monthsForward--;
					monthsBack++;
					pending++;
				} else
				{
					day -= columns;
					dayOffset -= columns;
				}
			}
			MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
			break;
		// Move back a day
		case 212:
			// Check date constraints
			if (constrain > 0 && dayOffset <= 0)
				break;

			day--;
			dayOffset--;
			if (day < 1)
			{
				if (monthsBack > 0)
				{
					day = daysInMonth(previousMonth());
					monthsBack--;
					monthsForward++;
					pending--;
				} else
				{
					day++;
					dayOffset++;
				}
			}
			MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
			break;
		// Move forward a day
		case 213:
			// Check date constraints
			if (constrain < 0 && dayOffset >= 0)
				break;

			day++;
			dayOffset++;

			if (day > daysInMonth(month))
			{
				if (monthsForward > 0)
				{
					day = day - daysInMonth(month);
					nextMonth();
					monthsForward--;
					monthsBack++;
					pending++;

				} else
				{
					// Stay on last day
					day--;
					dayOffset--;
				}
			}
			MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
			break;
		// Leave without changing the value
		case 512:
			MainCanvas.setBusy(true);
			ActionRunner.scheduleTask(new BackAction());
			MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
			break;
		default:
			break;
		}

		calendar.set(Calendar.DATE, day);
	}

	public final boolean allowsFocus()
	{
		return false;
	}

	public final boolean allowsWrap()
	{
		return false;
	}

	public final int getInteractionFlags()
	{
		return 528;
	}

	// Previous month
	private int previousMonth()
	{
		// Get current month
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);

		// Decrement month
		month--;
		if (month < 0)
		{
			month = 11;
			year--;
		}

		// Update calendar
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.YEAR, year);

		Calendar master = Calendar.getInstance();
		master.set(Calendar.MONTH, month);
		master.set(Calendar.YEAR, year);
		master.set(Calendar.DATE, 1);

		// Work out offset for day 1 in this month and year
		startOffset = master.get(Calendar.DAY_OF_WEEK) - 1;

		return month;
	}

	private int nextMonth()
	{
		// Get current month
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);

		// Increment month
		month++;
		if (month > 11)
		{
			month = 0;
			year++;
		}

		calendar.set(Calendar.DATE, 1);
		calendar.get(Calendar.MONTH);

		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.YEAR, year);

		// Work out offset for day 1 in this month and year
		Calendar master = Calendar.getInstance();
		master.set(Calendar.MONTH, month);
		master.set(Calendar.YEAR, year);
		master.set(Calendar.DATE, 1);
		startOffset = master.get(Calendar.DAY_OF_WEEK) - 1;

		return month;
	}

	private char daysInMonth(int month)
	{
		// Ensure month is within bounds
		month = month % 12;
		char cnt = monthDays[month];
		
		if (month == 1)
		{
			int year = calendar.get(Calendar.YEAR);
			if (year % 4 == 0)
			{
				cnt++;
			}
		}
		return cnt;
	}

	public final void loadItem(int item, Document src)
	{
		super.loadItem(item, src);

		// Get value and maximum length of input
		text = source.getAttribute(item, "value");
		
		String len;
		if ((len = source.getAttribute(item, "length")) != null && !len.equals(""))
		{
			Integer.parseInt(len);
		}
		
		if (text != null)
		{
			maxLength = text.length();
		}

		// Get constraint info
		String con;
		if ((con = source.getAttribute(item, "constrain")) != null && con.length() > 0)
		{
			constrain = (con.equals("backward") ? -1 : 1);
		} else
		{
			// No constraint
			constrain = 0;
		}

		// Get months forward and back info
		String months;
		
		// Months forward (default 1000 unless constrained backward)
		if ((months = source.getAttribute(item, "monthsforward")) != null && months.length() > 0)
		{
			monthsForward = Integer.parseInt(months);
		} else if (constrain >= 0)
		{
			monthsForward = 1000;
		} else
		{
			monthsForward = 0;
		}
		
		// Months back (default 1000 unless constrained forward)
		if ((months = source.getAttribute(item, "monthsback")) != null && months.length() > 0)
		{
			monthsBack = Integer.parseInt(months);
		} else if (constrain <= 0)
		{
			monthsBack = 1000;
		} else
		{
			monthsBack = 0;
		}

		dayOffset = 0;
	}
}
