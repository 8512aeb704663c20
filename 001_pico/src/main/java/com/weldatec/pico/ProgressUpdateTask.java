package com.weldatec.pico;

import java.util.TimerTask;

import javax.microedition.media.Player;

/**
 * Moves MediaPlayerForm's percentage gauge to the player's media time, once a second while the
 * media plays; it ends itself when playback has finished or the player is gone.
 */
class ProgressUpdateTask extends TimerTask {
	private final MediaPlayerForm form;

	ProgressUpdateTask(MediaPlayerForm form) {
		this.form = form;
	}

	public void run() {
		Player player = MediaPlayerForm.getPlayer(form);
		if (form.finished || player == null) {
			cancel();
			return;
		}
		long time;
		try {
			time = player.getMediaTime();
		} catch (IllegalStateException closed) {
			cancel();
			return;
		}
		if (time >= 0 && form.progressStep > 0 && form.progressGauge != null) {
			final long percent = time / form.progressStep;
			// the gauge is changed on the display's event thread, which paints it
			MediaPlayerForm.getDisplay(form).callSerially(new Runnable() {
				public void run() {
					if (form.progressGauge != null) {
						form.progressGauge.setValue(percent > 100 ? 100 : (int) percent);
					}
				}
			});
		}
	}
}
