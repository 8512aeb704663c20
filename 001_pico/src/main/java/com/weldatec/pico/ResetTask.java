package com.weldatec.pico;

/**
 * Thread that opens a saved page or message: it reads the saved
 * URL and zoom flag, then shows the page of the given type.
 */
final class ResetTask implements Runnable {
  
  ResetTask(Pico puny,byte type) {
    pico = puny;
    pageType = type;
  }
  
  public final void run() {
    // A failure skips the remaining steps but leaves the earlier ones in effect.
    try {
      Pico.readBytes(pico,65);
      Pico.setCurrentUrl(pico,Pico.readString(pico));
      // An empty URL is stored as null, so the current URL is either null or non-empty.
      if (Pico.getCurrentUrl(pico) == null || 
          Pico.getCurrentUrl(pico).length() == 0)
        Pico.setCurrentUrl(pico,null);
      Pico.setZoomRequested(pico,Pico.readBoolean(pico));
    } catch (Exception allyourbase) {
      // failures are ignored, the page is shown regardless
    }
    Pico.showPage(pico,pageType);
  }
  
  private final Pico pico;
  private final byte pageType;
}
