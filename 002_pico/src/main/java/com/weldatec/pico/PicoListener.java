package com.weldatec.pico;

/**
 * The callback through which the worker hands a response code back to the program.
 */
public interface PicoListener {
	void handleUiAction(byte code);
}
