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
      int contactCount = contacts.size();
      for (int at = 0; at < contactCount; at++) {
        String row[] = (String[]) contacts.elementAt(at);
        row[0] = Pico.stripParentheses(pico,row[0]);
        // Only the first field has its parentheses stripped, and count holds the entries that addContact accepted.
        if (Pico.addContact(pico,new ParsedAddress(-1,row[0],row[1],row[2]))) count++;
      }
      Pico.reloadContacts(pico);
    }
    
    Pico.showMessage(pico,(byte) -89, 
                          (byte) 1, "Added: " + count + " contacts");
  }
  
  private final Pico pico;
}
