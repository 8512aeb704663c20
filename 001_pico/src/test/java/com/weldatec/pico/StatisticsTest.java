package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

/**
 * Main > Statistics (3.5: Main > Help > Statistics): the form shows the data, SMS and MMS counters (the
 * SMS modules are there); Reset zeroes the counts since reset and dates it, for good.
 */
public class StatisticsTest {
	static Driver app;

	/** Starts without stored data; the counters then hold what the proxy traffic and the messages would have added. */
	@Before
	public void startWithTraffic() {
		app = ContactsTest.fresh(app);
		Pico.settings.resetBytes = 5000;
		Pico.settings.monthlyBytes = 3000;
		Pico.smsSinceReset = 3;
		Pico.mmsSinceReset = 1;
		Pico.smsThisMonth = 2;
		Pico.mmsThisMonth = 1;
	}

	static void openStatistics() {
		if (Web.v35(app)) {
			app.highlight("Help").press("Select").waitFor("Help");
		}
		app.highlight("Statistics").press("Select").waitFor("Statistics");
	}

	@Test
	public void resetZeroesCountSinceResetAndKeepsIt() {
		openStatistics();
		assertEquals("Since reset: 4 KB data, 3 SMS, 1 MMS messages\n\nReset date: Never\n\nData this month: 2 KB\n\n"
				+ "SMS this month: 2\n\nMMS this month: 1\n", app.text());
		app.pressTo("Reset", "Statistics");
		Calendar now = Calendar.getInstance();
		String today = now.get(Calendar.DATE) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
		String afterReset = "Since reset: 0 bytes data, 0 SMS, 0 MMS messages\n\nReset date: " + today
				+ "\n\nData this month: 2 KB\n\nSMS this month: 2\n\nMMS this month: 1\n";
		assertEquals(afterReset, app.text());
		if (Web.v35(app)) {
			app.pressTo("Ok", "Help");
			app.pressTo("Back", "Pico 3.5");
			app.press("Exit");
		} else {
			app.pressTo("Ok", "Pico 2.3");
		}
		app = ContactsTest.started(app.restart());
		openStatistics();
		assertEquals(afterReset, app.text());
	}

	/** The counters stored in another month: at start this month's counts begin again from 0, those since reset stay. */
	@Test
	public void newMonthClearsMonthlyCounts() {
		Pico.settings.currentMonth = (Calendar.getInstance().get(Calendar.MONTH) + 1) % 12;
		app.press("Exit");
		app = ContactsTest.started(app.restart());
		openStatistics();
		assertEquals("Since reset: 4 KB data, 3 SMS, 1 MMS messages\n\nReset date: Never\n\nData this month: 0 bytes\n\n"
				+ "SMS this month: 0\n\nMMS this month: 0\n", app.text());
	}
}
