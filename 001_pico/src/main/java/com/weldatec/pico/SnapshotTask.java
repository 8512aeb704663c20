package com.weldatec.pico;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.MediaException;

/**
 * Class for the snapshot operation thread: it calls a static method
 * in the media player form: takeSnapshot(). An alert is used to
 * signal camera errors.
 */
final class SnapshotTask implements Runnable {
  
  SnapshotTask(MediaPlayerForm form) {
    owner = form;
  }
  
  public final void run() {
    String message = null;
    try {
      // takeSnapshot may throw; null image data leaves the parent form as it is.
      MediaPlayerForm.takeSnapshot(owner);
      if (Pico.smsImageData != null) {
        // The program puts the photo where its form keeps the image (Pico.placePhoto). Any
        // failure here, including undecodable data, clears smsImageData.
        try {
          Pico.placePhoto(MediaPlayerForm.getParentForm(owner), new ImageItem("Photo: ", 
                         Image.createImage(Pico.smsImageData,0,
                         Pico.smsImageData.length), 
                         Item.LAYOUT_DEFAULT, "[photo]"));
        } catch (Exception error) {
          Pico.smsImageData = null;
        }
      }
    } catch (MediaException mediaExc) {
      message = "Camera cannot take a snapshot picture";
    } catch (SecurityException secExc) {
      message = "Pico does not have adequate permissions to access the camera";
    } catch (Exception exc) {
      message = "Exception: " + exc.getMessage();
    }
    if (message == null)  // keep same display. will redraw only
      MediaPlayerForm.getDisplay(owner).setCurrent(MediaPlayerForm.getParentForm(owner));
    else {
      Alert alarm = new Alert("Error", message, null, AlertType.ERROR);
      // The alert stays up until dismissed, and then the parent form is shown.
      alarm.setTimeout(Alert.FOREVER);
      MediaPlayerForm.getDisplay(owner).setCurrent(alarm, MediaPlayerForm.getParentForm(owner));
    }
  }
  
  private final MediaPlayerForm owner;
}
