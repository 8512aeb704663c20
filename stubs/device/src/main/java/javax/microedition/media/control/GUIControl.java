/*
 * Stand-in for the phone's MMAPI (JSR-135) GUIControl interface, which MicroEmulator's media subset lacks: the
 * base of VideoControl, through which the camera's viewfinder is put into a form.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
	/** Display mode in which initDisplayMode returns an lcdui Item. */
	int USE_GUI_PRIMITIVE = 0;

	/** Sets the display mode once and returns the object that shows the video (an Item for USE_GUI_PRIMITIVE). */
	Object initDisplayMode(int mode, Object arg);
}
