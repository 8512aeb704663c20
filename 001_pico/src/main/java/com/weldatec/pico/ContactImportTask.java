package com.weldatec.pico;

import java.util.Vector;

/**
 * A simple background thread for doing contact imports.
 */
final class ContactImportTask implements Runnable {
  
  ContactImportTask(Pico puny) {
    pico = puny;
  }
  
  public final void run() {
    int count = 0;
      
    // get contacts from the contact service
    Vector contacts;
    // A null or empty result skips the rebuild but still reports "Added: 0 contacts".
    if ((contacts = Pico.contactService.readContacts(true,true,true)) != null &&
         contacts.size() > 0) {
      int count2 = contacts.size();
      for (int at = 0; at < count2; at++) {
        String row[] = (String[]) contacts.elementAt(at);
        row[0] = Pico.unescapeText(pico,row[0]);
        // Only the first field is unescaped, and count holds the entries that checkEntry accepted.
        if (Pico.checkEntry(pico,new ParsedAddress(-1,row[0],row[1],row[2]))) count++;
      }
      Pico.rebuildList(pico);
    }
    
    Pico.showErrorMessage(pico,(byte) -89, 
                          (byte) 1, "Added: " + count + " contacts");
  }
  
  private final Pico pico;
}
