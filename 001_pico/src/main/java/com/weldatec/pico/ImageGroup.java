package com.weldatec.pico;

class ImageGroup implements Runnable {
	public void run() {
	}
}
