package com.weldatec.pico;

import javax.microedition.lcdui.TextField;

/**
 * Background task that sends the composed email message (request 9) through a fixed sequence of Pico calls.
 */
final class StateRefreshTask implements Runnable {
  
  StateRefreshTask(Pico puny) {
    pico = puny;
  }
  
  public final void run() {
    int accountIndex;
    
    // createWorker here and startWorker at the end bracket the whole sequence.
    Pico.createWorker(pico,(byte) 9,false,true,(byte) 2,false);
    // The From list's selection is the account when that list exists, otherwise getSelectedAccountIndex.
    accountIndex = (Pico.getFromList(pico) == null) ?
         Pico.getSelectedAccountIndex(pico) : Pico.getFromList(pico).getSelectedIndex();
    Pico.sendOutgoingSettings(pico,accountIndex);
    Pico.sendByte(pico,(byte) Pico.getComposeMode(pico));
    
    if (Pico.getComposeMode(pico) > 0) {
      // A forward (compose mode 2) sends the flag as true, a reply as false.
      if (Pico.getComposeMode(pico) == 2) Pico.sendFlag(pico,true);
      else Pico.sendFlag(pico,false);
      Pico.sendIncomingSettings(pico,accountIndex);
      Pico.sendText(pico,Pico.getOriginalFolder(pico));
      Pico.sendInt(pico,Pico.getOriginalMessageNumber(pico));
    }
    
    // Empty text is sent when there is no subject form; otherwise its first item is read as a
    // TextField.
    Pico.sendText(pico,(Pico.getSubjectForm(pico) == null) ? "" :
				 ((TextField) Pico.getSubjectForm(pico).get(0)).getString());
    Pico.sendRecipients(pico,Pico.getToList(pico));
    Pico.sendRecipients(pico,Pico.getCcList(pico));
    Pico.sendRecipients(pico,Pico.getBccList(pico));
    Pico.sendText(pico,(Pico.getBodyBox(pico) == null) ? "" :
                                Pico.getBodyBox(pico).getString());
    
    // report each attachment with its timestamp, if known
    if (Pico.attachmentLoader != null && 
        Pico.getAttachmentList(pico) != null && Pico.getAttachmentList(pico).size() > 0) {
      // The count goes first, then a flag for each entry, and for entries with a timestamp also
      // its name, time and bytes.
      Pico.sendInt(pico,Pico.getAttachmentList(pico).size());
      for (int loop = 0; loop < Pico.getAttachmentList(pico).size(); loop++) {
        String urlText = Pico.getAttachmentList(pico).getString(loop);
        long when;
        if ((when = Pico.attachmentLoader.getTimestamp(urlText)) == -1) {
          Pico.sendFlag(pico,false); 
        } else {
          Pico.sendFlag(pico,true); 
          Pico.sendText(pico,urlText);
          Pico.sendTimestamp(pico,when);
        
          Pico.sendFile(pico,Pico.attachmentLoader,urlText);
        }
      }
    } else {
      // A count of 0 is sent when there is no loader or the list is empty.
      Pico.sendInt(pico,0);
    }
        
    Pico.startWorker(pico);  
  }
  
  private final Pico pico;
}
