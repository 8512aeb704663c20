/*
 * Stand-in for the phone's media engine (MMAPI, JSR-135), which MicroEmulator lacks: the life cycle that every
 * player of the phone shares (unrealized, realized, prefetched, started, closed), its controls, and the player
 * events, which go to the listeners in order on the display's event thread (MicroEmulator's screens, which a
 * listener may change, are not safe from other threads). The camera (CameraPlayer) and the
 * network media player (ClipPlayer) fill in what each state does.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

abstract class DevicePlayer implements Player {
	private int state = UNREALIZED;
	private final Vector listeners = new Vector();
	/** Events not yet delivered: {event name, data} pairs. */
	private final Vector events = new Vector();
	private Thread eventThread;
	/** The MIDlet that made the player, on whose display the events are delivered. */
	private final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
	int loopCount = 1;

	DevicePlayer() {
		MIDletBridge.addMediaPlayer(this);
	}

	/** Reaches the media (fetches it, opens the camera); the player is then REALIZED. */
	abstract void doRealize() throws MediaException;

	/** Readies the media for playing (decodes it); the player is then PREFETCHED. */
	abstract void doPrefetch() throws MediaException;

	/** Starts the media clock from the current media time. */
	abstract void doStart() throws MediaException;

	/** Stops the media clock; the media time stays where it stopped. */
	abstract void doStop();

	/** Lets go of the media and the device. */
	abstract void doClose();

	/** The media time in microseconds while not closed. */
	abstract long mediaTime();

	/** The controls this player has once realized. */
	abstract Control[] controls();

	public synchronized int getState() {
		return state;
	}

	synchronized void setStateTo(int s) {
		state = s;
	}

	void checkNotClosed() {
		if (getState() == CLOSED) {
			throw new IllegalStateException("the player is closed");
		}
	}

	public void realize() throws MediaException {
		synchronized (this) {
			checkNotClosed();
			if (state != UNREALIZED) {
				return;
			}
		}
		doRealize();
		synchronized (this) {
			if (state == UNREALIZED) {
				state = REALIZED;
			}
		}
	}

	public void prefetch() throws MediaException {
		realize();
		synchronized (this) {
			checkNotClosed();
			if (state != REALIZED) {
				return;
			}
		}
		doPrefetch();
		synchronized (this) {
			if (state == REALIZED) {
				state = PREFETCHED;
			}
		}
	}

	public void start() throws MediaException {
		prefetch();
		synchronized (this) {
			checkNotClosed();
			if (state == STARTED) {
				return;
			}
			doStart();
			state = STARTED;
			post(PlayerListener.STARTED, new Long(mediaTime()));
		}
	}

	public synchronized void stop() throws MediaException {
		checkNotClosed();
		if (state == STARTED) {
			doStop();
			state = PREFETCHED;
			post(PlayerListener.STOPPED, new Long(mediaTime()));
		}
	}

	public void deallocate() {
		synchronized (this) {
			checkNotClosed();
			if (state == STARTED) {
				doStop();
				state = PREFETCHED;
				post(PlayerListener.STOPPED, new Long(mediaTime()));
			}
			if (state == PREFETCHED) {
				state = REALIZED;
			}
		}
	}

	public void close() {
		synchronized (this) {
			if (state == CLOSED) {
				return;
			}
			if (state == STARTED) {
				doStop();
			}
			state = CLOSED;
			doClose();
			post(PlayerListener.CLOSED, null);
		}
		MIDletBridge.removeMediaPlayer(this);
	}

	public synchronized long getMediaTime() {
		checkNotClosed();
		return mediaTime();
	}

	public synchronized void setLoopCount(int count) {
		checkNotClosed();
		if (count == 0) {
			throw new IllegalArgumentException("loop count 0");
		}
		if (state == STARTED) {
			throw new IllegalStateException("the player is started");
		}
		loopCount = count;
	}

	public Control[] getControls() {
		checkRealized();
		return controls();
	}

	/** The control by its interface name, with or without the package javax.microedition.media.control. */
	public Control getControl(String type) {
		if (type == null) {
			throw new IllegalArgumentException("no control type");
		}
		checkRealized();
		String name = type.startsWith("javax.microedition.media.control.") ? type : "javax.microedition.media.control." + type;
		Control[] all = controls();
		for (int i = 0; i < all.length; i++) {
			if (implementsNamed(all[i].getClass(), name)) {
				return all[i];
			}
		}
		return null;
	}

	private static boolean implementsNamed(Class c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			Class[] interfaces = c.getInterfaces();
			for (int i = 0; i < interfaces.length; i++) {
				if (interfaces[i].getName().equals(name) || implementsNamed(interfaces[i], name)) {
					return true;
				}
			}
		}
		return false;
	}

	private void checkRealized() {
		int s = getState();
		if (s == UNREALIZED || s == CLOSED) {
			throw new IllegalStateException(s == CLOSED ? "the player is closed" : "the player is not realized");
		}
	}

	public void addPlayerListener(PlayerListener l) {
		checkNotClosed();
		if (l != null && !listeners.contains(l)) {
			listeners.addElement(l);
		}
	}

	public void removePlayerListener(PlayerListener l) {
		checkNotClosed();
		listeners.removeElement(l);
	}

	/** Queues an event for the listeners; the event thread delivers it and ends after CLOSED. */
	void post(String event, Object data) {
		synchronized (events) {
			events.addElement(new Object[] {event, data});
			events.notifyAll();
			if (eventThread == null) {
				eventThread = new Thread("media events") {
					public void run() {
						deliver();
					}
				};
				eventThread.setDaemon(true);
				eventThread.start();
			}
		}
	}

	private void deliver() {
		while (true) {
			Object[] e;
			synchronized (events) {
				while (events.isEmpty()) {
					try {
						events.wait();
					} catch (InterruptedException ie) {
						return;
					}
				}
				e = (Object[]) events.elementAt(0);
				events.removeElementAt(0);
			}
			final Object[] to;
			synchronized (listeners) {
				to = new Object[listeners.size()];
				listeners.copyInto(to);
			}
			final Object[] event = e;
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					for (int i = 0; i < to.length; i++) {
						try {
							((PlayerListener) to[i]).playerUpdate(DevicePlayer.this, (String) event[0], event[1]);
						} catch (RuntimeException ignored) {
							// a listener's fault does not stop the events of the others
						}
					}
				}
			});
			if (e[0] == PlayerListener.CLOSED) {
				return;
			}
		}
	}
}
