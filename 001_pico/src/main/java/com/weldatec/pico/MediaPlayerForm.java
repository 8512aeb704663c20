package com.weldatec.pico;

import java.io.IOException;
import java.util.Timer;

import com.weldatec.storage.CookieStore;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The MediaPlayerForm class can instantiate a Player using the
 * MMAPI (Mobile Media API) and it gives a simple user-interface
 * for basic operations such as stop, mute and
 * volume control.
 */
public final class MediaPlayerForm extends Form
      implements CommandListener, 
                 ItemStateListener, 
		 PlayerListener {

  /**
   * No player exists yet. startPlayback or startCamera creates one, and only Back is offered until
   * one of them succeeds.
   */
  public MediaPlayerForm(Display diz, String url, 
                         Form parent, boolean verbose, 
			             CookieStore controller, Command onAccept) {
    super("Nimbus Media player");
    
    if (verbose) parent.append("Starting media player\n");
    this.controller = controller;
    mediaUrl = url;
    player = null;
    display = diz;
    parentForm = parent;
    showStatus = verbose;
    onPhotoCommand = onAccept;
    // A progressStep of -1 tells updateProgress that the gauge type has not been chosen yet.
    progressStep = -1;
    progressGauge = null;
    progressTimer = null;
    gaugeIndex = -1;
    finished = false;
    volumeCommand = new Command("Volume", Command.SCREEN, 3);
    backCommand = new Command("Back", Command.SCREEN, 2);
    stopCommand = new Command("Stop", Command.STOP, 2);
    muteCommand = new Command("Mute", Command.SCREEN, 4);
    unmuteCommand = new Command("Mute off", Command.SCREEN,4);
    this.addCommand(backCommand);
  }
  
  /**
   * Called when this form should be closed.
   * We must terminate the player and destroy the user-interface component.
   */
  public final void shutdown(boolean success) {
    /* there is at most one player, so we can just act as if the stop-button
       is being pressed */
    commandAction(stopCommand,this);
    // The progress timer fires every second, so it is cancelled here once the stop has closed the
    // player.
    if (progressTimer != null) {
      progressTimer.cancel();
      progressTimer = null;
    }
    if (!success && showStatus) parentForm.append("Unable to play this media URL\n");
    if (showStatus) parentForm.append("Media player shutdown\n");
    display.setCurrent(parentForm);
  }
  
  /**
   * Start the player from an URL. Populate the user-interface
   * with various buttons to interact with the player.
   *
   * @return true if able to start playing, false otherwise
   */
  public final boolean startPlayback() {
    boolean ok = true;
    
    try {
      player = Manager.createPlayer(mediaUrl);
      player.addPlayerListener(this);
      // Playing only once lets END_OF_MEDIA arrive, which playerUpdate turns into finished.
      player.setLoopCount(1); 
      updateProgress("Fetching");
      player.prefetch(); 
      updateProgress("Buffering");
      // Prefetch already passes through the realized state, so under MMAPI rules this realize
      // request is ignored.
      player.realize(); 
      /* video content is handed to the controller */
      String mimeType = player.getContentType();
      // Only video content is attached, and only when a controller was given; audio plays on this
      // form alone.
      if (mimeType.startsWith("video/") && controller != null) {
        controller.attachVideo(player,this);
      }
      updateProgress("Starting");
      player.start();
      updateProgress("Playing");
      // getControl gives null when the player has no volume control, and the volume and mute
      // commands are then left out.
      volumeControl = (VolumeControl) player.getControl("VolumeControl");
    } catch (Exception some) {
      // Any failure in the sequence reports false, and no playback commands are added.
      ok = false;
    }
    
    if (ok) {
      this.addCommand(stopCommand);
      if (volumeControl != null) {
        this.addCommand(volumeCommand);
        this.addCommand(muteCommand);
      }
    }
    
    return ok;
  }
  
  /**
   * Start the camera interface player.
   */
   
  public final String startCamera() {
    // Returns null on success and a message otherwise; on failure the form has already been shut
    // down and the parent shown again.
    String message = null;
    
    try {
      try {
        player = Manager.createPlayer(mediaUrl);
      } catch (Exception allyourbase) {
        // The video and image capture locators swap for one retry, and any other URL is retried
        // unchanged.
        String altUrl;
        if ("capture://video".equals(mediaUrl)) 
          altUrl = "capture://image";
        else if ("capture://image".equals(mediaUrl))
          altUrl = "capture://video";
        else 
          altUrl = mediaUrl;
        // try fall-back mode on unsupported video capture
        player = Manager.createPlayer(altUrl);
      }
      player.realize();
      if (!controller.attachVideo(player,this)) {
        message = "Could not obtain video controller for the camera";
      } else {
        // Snap photo is offered only after the video has been attached.
        photoCommand = new Command("Snap photo", Command.SCREEN, 1);
        this.addCommand(photoCommand);
        this.setCommandListener(this);
        player.start();
      }
    } catch (SecurityException secExc) {
      message = "Pico does not have adequate permissions to access the camera";
    } catch (MediaException medExc) {
      message = "Cannot create an internal player for the camera";
    } catch (IOException ioExc){
      message = "Problem connecting to the camera interface";
    } catch (Exception exc) {
      message = "Exception: " + exc.getMessage();
    }
    
    if (message != null) {
      // shutdown also issues the stop, which closes any player created above.
      shutdown(false);
    }
    
    return message;
  }
  
  /**
   * Hacky helper to get back the content type of the image
   * (extension) for re-packaging the snapshot picture taken
   * with the default camera.
   *
   * @return image file suffix or null if not obtained yet
   */
  public final String getImageType() {
    // Null until takeSnapshot picks a suffix.
    return imageType;
  }
  
  /**
   * Handle interaction with controls on this form.
   *
   * @param com user interface command object.
   * @param disp user interface displayable object.
   */
  public final void commandAction(Command com, Displayable disp) {
    // stop the media
    if (com == stopCommand) {
      // The player is null after a stop or a snapshot, so a later stop only removes the command.
      if (player != null) {
        player.close();
        player = null;
      }
      this.removeCommand(stopCommand);
    } else if (com == volumeCommand) {
      // create a screen to set the volume
      volumeForm = Pico.createForm("Volume");
      // The gauge runs 0 to 10 over the 0 to 100 level, e.g. level 75 gives 7 by integer division.
      volumeGauge = new Gauge(null,true, 10, volumeControl.getLevel()/10);
      volumeForm.append(volumeGauge);
      volumeForm.addCommand(backCommand);
      volumeForm.setCommandListener(this);
      volumeForm.setItemStateListener(this);
      display.setCurrent(volumeForm);
    } else if (com == muteCommand) {
      // Mute and Mute off swap, so only one of them is shown at a time.
      volumeControl.setMute(true);
      this.removeCommand(muteCommand);
      this.addCommand(unmuteCommand);
    } else if (com == unmuteCommand) {
      volumeControl.setMute(false);
      this.removeCommand(unmuteCommand);
      this.addCommand(muteCommand);
    } else if (com == backCommand) {
      // Back on the volume screen returns here, while Back on this form closes the player.
      if (disp == volumeForm) display.setCurrent(this);
      else shutdown(true);
    } else if (com == photoCommand) {
      Pico.showProgress("Processing photo");
      // The snapshot runs on its own thread so this callback can return; SnapshotTask shows the
      // next screen.
      new Thread(new SnapshotTask(this)).start();
    } else {
      // Commands not handled here go to the controller, if there is one.
      if (controller != null)
        controller.handleCommand(com);
    }
  }
  
  /**
   * Called when the slider is being moved (use that for realtime adjustment)
   */
  public final void itemStateChanged(Item item) {
    if (item == volumeGauge) {
      // Moving the slider clears mute first, going through the command so the menu swaps back.
      if (volumeControl.isMuted()) commandAction(unmuteCommand,this);
      // A slider value of 7, for example, sets level 70.
      volumeControl.setLevel(10*((Gauge) item).getValue());
    }
  }
  
  /**
   * Update a progress gauge's value and display
   * a message on it. Creates the gauge on demand.
   * A progress bar will only appear if we can obtain duration info.
   */
  private void updateProgress(String progressDescription) {
    // While the duration is unknown, progressStep stays -1, so each call checks the duration
    // again.
    if (progressStep == -1) {
      duration = player.getDuration();
      if (duration == -1) {
        // indefinite running gauge
        if (progressGauge == null) {
          progressGauge = new Gauge(null, false,
                                    Gauge.INDEFINITE,
                                    Gauge.CONTINUOUS_RUNNING);
          // The index is kept so the running gauge can be replaced once a duration becomes known.
          gaugeIndex = append(progressGauge);
        }
      } else {
        if (progressGauge != null) delete(gaugeIndex);
        // Duration is in microseconds, so 30,000,000 gives a step of 300,000 per percent.
        progressStep = duration / 100;
        progressGauge = new Gauge(null, false, 100, 0);
        gaugeIndex = append(progressGauge);
        progressTimer = new Timer();
        // Ticks every 1000 ms from now until shutdown cancels the timer.
        progressTimer.schedule(new ProgressUpdateTask(this), 0, 1000);
      }
    }
    if (progressGauge != null) progressGauge.setLabel(progressDescription);
  }
  
  /**
   * Marks playback as finished when the media ends or is stopped.
   */
  public final void playerUpdate(Player thisPlayer,String event,Object eventData) {
    if (event == PlayerListener.END_OF_MEDIA ||
        event == PlayerListener.STOPPED) {
      // An explicit stop counts as finished, just like end of media.
      finished = true;
      this.removeCommand(stopCommand);
      if (progressGauge != null) {
        // A running gauge is reset to 0, while a percentage gauge is filled to 100.
        if (duration == -1) progressGauge.setValue(0);
	else progressGauge.setValue(100);
        progressGauge.setLabel("Done");
      }
    }
  }
  
  // helper to access private member from helper classes
  static Player getPlayer(MediaPlayerForm form) {
    return form.player;
  }
  
  // helper to perform a snapshot
  static void takeSnapshot(MediaPlayerForm form) throws MediaException {
    // Cleared first, so null means no photo was taken.
    Pico.smsImageData = null;
    if (form.controller != null) {
      // With the snapshot encodings known (Pico.snapshotEncodings), null is passed as the type and
      // imageType keeps its previous value.
      if (Pico.snapshotEncodings != null)
        Pico.smsImageData = form.controller.captureSnapshot((String) null);
      else {
        // Tries jpg, then jpeg, then png; imageType holds the last one tried, and a png failure
        // propagates to the caller.
        form.imageType = "jpg";
        try {
          Pico.smsImageData = form.controller.captureSnapshot(form.imageType);
        } catch (MediaException me) {
          form.imageType = "jpeg";
          try {
            Pico.smsImageData = form.controller.captureSnapshot(form.imageType);
          } catch (MediaException me2) {
            form.imageType = "png";
            Pico.smsImageData = form.controller.captureSnapshot(form.imageType);
          }
        }
      }
      // release player so that the camera is available for other components
      form.player.close();
      form.player = null;
      // The accept command and hasSmsImage are set only when data was captured and a command was
      // given.
      if (Pico.smsImageData != null && form.onPhotoCommand != null) {
        form.parentForm.addCommand(form.onPhotoCommand);
        Pico.hasSmsImage = true;
      }
    }
  }
  
  // helper to access private member from helper classes
  static Form getParentForm(MediaPlayerForm form) {
    return form.parentForm;
  }
  
  // helper to access private member from helper classes
  static Display getDisplay(MediaPlayerForm form) {
    return form.display;
  }
  
  private Display display;
  private Form parentForm;
  private Command volumeCommand;
  private Command stopCommand,muteCommand,unmuteCommand;
  private Command backCommand,photoCommand;
  private Player player;
  private String mediaUrl;
  private VolumeControl volumeControl;
  private Form volumeForm; // host form for volume slider
  private Gauge volumeGauge;
  private boolean showStatus;
  private long duration;
  long progressStep;
  private int gaugeIndex;
  Gauge progressGauge;
  private Timer progressTimer;
  // details for post-capture save operation
  private CookieStore controller;
  private String imageType = null;
  private Command onPhotoCommand;
  boolean finished;
}
