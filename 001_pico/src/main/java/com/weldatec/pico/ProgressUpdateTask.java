package com.weldatec.pico;

import java.util.TimerTask;

class ProgressUpdateTask extends TimerTask {
	public void run() {
	}
}
