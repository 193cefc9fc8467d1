/*
 * Tracks a date as separate year, month and day fields mirrored into a Calendar. addField repeats
 * single-step moves through the month or day helpers, which roll over month and year boundaries
 * and write each change back to the calendar.
 */
package unnamed;

import java.util.Calendar;

/**
 * Cursor over a calendar date that steps by day, month or year.
 */
public final class DateCursor
{
	/**
	 * Month is zero-based, matching Calendar.MONTH; every step method keeps these three fields in
	 * step with calendar.
	 */
	public int year;
	public int month;
	public int day;
	
	public Calendar calendar;
	
	public int[] daysPerMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	
	public DateCursor()
	{
		this(Calendar.getInstance());
	}
	
	private DateCursor(Calendar calendar)
	{
		this.calendar = calendar;
		
		this.month = calendar.get(Calendar.MONTH);
		this.year = calendar.get(Calendar.YEAR);
		this.day = calendar.get(Calendar.DATE);
	}
	
	/**
	 * February gains a day when the calendar's year divides by 4, so 2024 gives 29; the modulo
	 * folds month values of 12 or more back into the table.
	 */
	private int daysInMonth(int month)
	{
		// Ensure month is in bounds
		month = month % 12;
		int cnt = daysPerMonth[month];
		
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

	// Previous month
	private int previousMonth()
	{
		// Decrement month
		this.month--;
		if (this.month < 0)
		{
			this.month = 11;
			this.year--;
		}
		// Clamping keeps the day valid, so stepping back from March 31 lands on February 28, or 29
		// in a leap year.
		this.day = Math.min(this.day, daysInMonth(this.month));
		calendar.set(Calendar.DATE, this.day);

		// Update calendar
		calendar.set(Calendar.MONTH, this.month);
		calendar.set(Calendar.YEAR, this.year);

		return this.month;
	}

	private int nextMonth()
	{
		// Increment month
		this.month++;
		if (this.month > 11)
		{
			this.month = 0;
			this.year++;
		}
		// A day past the end of the new month is held at its last day.
		this.day = Math.min(this.day, daysInMonth(this.month));
		calendar.set(Calendar.DATE, this.day);
		
		calendar.set(Calendar.MONTH, this.month);
		calendar.set(Calendar.YEAR, this.year);

		return this.month;
	}
	
	private int nextDay()
	{
		// Increment day
		this.day++;
		if (this.day > daysInMonth(this.month))
		{
			// nextMonth clamps the day first, but it is then reset to 1, so January 31 becomes
			// February 1.
			nextMonth();
			this.day = 1;
		}
		
		calendar.set(Calendar.DATE, this.day);

		return this.day;
	}

	private int previousDay()
	{
		// Decrement day
		this.day--;
		if (this.day == 0)
		{
			previousMonth();
			// Day 0 means the previous month's last day, so March 1 becomes February 28 or 29.
			this.day = daysInMonth(this.month);
		}
		
		calendar.set(Calendar.DATE, this.day);

		return this.day;
	}
	
	public final int getField(int field)
	{
		return calendar.get(field);
	}
	
	/**
	 * Returns the new value of the stepped field, or -1 for any other field; a zero amount changes
	 * nothing.
	 */
	public final int addField(int field, int amount)
	{
		switch(field)
		{
			case Calendar.MONTH:
				
				// Months
				if (amount > 0)
				{
					for (int i = 0; i < amount; i++)
					{
						nextMonth();
					}
				}
				else if (amount < 0)
				{
					for (int i = amount; i < 0; i++)
					{
						previousMonth();
					}
				}
				return month;
				
			case Calendar.DATE:

				// Days
				if (amount > 0)
				{
					for (int i = 0; i < amount; i++)
					{
						nextDay();
					}
				}
				else if (amount < 0)
				{
					for (int i = amount; i < 0; i++)
					{
						previousDay();
					}
				}

				return day;
				
				
			case Calendar.YEAR:
				// Years shift directly, without the day clamping that month steps apply.
				year += amount;
				calendar.set(Calendar.YEAR, year);
				return year;

		}
		
		return -1;
	}
}
