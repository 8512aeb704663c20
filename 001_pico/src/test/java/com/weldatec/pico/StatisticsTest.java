package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

/** J23-62: Main > Statistics shows the data counters; Reset zeroes the count since reset and dates it, for good. */
public class StatisticsTest {
	static Driver app;

	/** Starts without stored settings; the counters then hold what the proxy traffic would have added. */
	@Before
	public void startWithTraffic() {
		app = Driver.fresh(app);
		Pico.settings.resetBytes = 5000;
		Pico.settings.monthlyBytes = 3000;
	}

	static void openStatistics() {
		app.highlight("Statistics").press("Select").waitFor("Statistics");
	}

	@Test
	public void resetZeroesCountSinceResetAndKeepsIt() {
		openStatistics();
		assertEquals("Since reset: 4 KB data\n\nReset date: Never\n\nData this month: 2 KB\n", app.text());
		app.pressTo("Reset", "Statistics");
		Calendar now = Calendar.getInstance();
		String today = now.get(Calendar.DATE) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
		String afterReset = "Since reset: 0 bytes data\n\nReset date: " + today + "\n\nData this month: 2 KB\n";
		assertEquals(afterReset, app.text());
		app.pressTo("Ok", "Pico 2.3");
		app = app.restart();
		app.waitFor("Pico 2.3");
		openStatistics();
		assertEquals(afterReset, app.text());
	}

	/** The counters stored in another month: at start this month's data begins again from 0, the count since reset stays. */
	@Test
	public void newMonthClearsMonthlyData() {
		Pico.settings.currentMonth = (Calendar.getInstance().get(Calendar.MONTH) + 1) % 12;
		app.press("Exit");
		app = app.restart();
		app.waitFor("Pico 2.3");
		openStatistics();
		assertEquals("Since reset: 4 KB data\n\nReset date: Never\n\nData this month: 0 bytes\n", app.text());
	}
}
