package com.weldatec.pico;

/**
 * Class for the reset operation thread: it refreshes the pending
 * url and navigation state, then applies the given status byte.
 */
final class ResetTask implements Runnable {
  
  ResetTask(Pico puny,byte status) {
    pico = puny;
    code = status;
  }
  
  public final void run() {
    // A failure skips the remaining steps but leaves the earlier ones in effect.
    try {
      Pico.fetchBytes(pico,65);
      Pico.setPendingUrl(pico,Pico.getHeaderText(pico));
      // An empty header text is stored as null, so a pending URL is either null or non-empty.
      if (Pico.getPendingUrl(pico) == null || 
          Pico.getPendingUrl(pico).length() == 0)
        Pico.setPendingUrl(pico,null);
      Pico.setNavigating(pico,Pico.isConnected(pico));
    } catch (Exception allyourbase) {
      // failures are ignored, the status byte is applied regardless
    }
    Pico.applyStatusByte(pico,code);
  }
  
  private final Pico pico;
  private final byte code;
}
