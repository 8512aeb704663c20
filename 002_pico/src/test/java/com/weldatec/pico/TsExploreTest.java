package com.weldatec.pico;

import org.junit.Test;

public class TsExploreTest {
	@Test
	public void explore() {
		Driver app = Driver.start();
		app.startupFailed().waitFor("Pico 3.5");
		app.highlight("Settings").press("Select").waitFor("Settings");
		app.highlight("General").press("Select").waitFor("General Settings");
		app.type("Password to lock application: ", "s3cret").pressTo("Save", "Settings");
		app.press("Back").waitFor("Pico 3.5");
		for (int k = 0; k < 10; k++) {
			app.press("Exit");
			app = app.restart();
			StringBuilder b = new StringBuilder();
			String last = "";
			for (int i = 0; i < 100; i++) { String d = Driver.describe(app.screen()); if (!d.equals(last)) b.append(i + " " + d + "\n"); last = d; if (d.contains("Connection failed")) break; Driver.sleep(20); }
			System.out.println("run " + k + "\n" + b);
			if (!last.contains("Connection failed")) {
				Thread.getAllStackTraces().forEach((t, st) -> { System.out.println(t); for (StackTraceElement e : st) System.out.println("   " + e); });
				break;
			}
			app.dismiss().waitFor("Pico Locked");
		}
	}
}
