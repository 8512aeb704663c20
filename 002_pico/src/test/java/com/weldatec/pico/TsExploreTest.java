package com.weldatec.pico;

import org.junit.Test;

public class TsExploreTest {
	@Test
	public void explore() {
		Driver app = Driver.start();
		app.startupFailed().waitFor("Pico 3.5");
		app.press("Exit");
		app = app.restart();
		for (int i = 0; i < 40; i++) { System.out.println(i + " " + Driver.describe(app.screen())); Driver.sleep(250); }
		Thread.getAllStackTraces().forEach((t, st) -> { if (t.getName().contains("Thread")) { System.out.println(t); for (StackTraceElement e : st) System.out.println("   " + e); } });
	}
}
