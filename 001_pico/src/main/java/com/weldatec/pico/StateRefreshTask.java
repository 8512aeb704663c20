package com.weldatec.pico;

import javax.microedition.lcdui.TextField;

/**
 * Background task that records the current browsing state through a fixed sequence of Pico calls.
 */
final class StateRefreshTask implements Runnable {
  
  StateRefreshTask(Pico puny) {
    pico = puny;
  }
  
  public final void run() {
    int depth;
    
    // startFetch here and restartFetch at the end bracket the whole sequence.
    Pico.startFetch(pico,(byte) 9,false,true,(byte) 2,false);
    // The selected group index is used when a bookmark group list exists, otherwise getDepth.
    depth = (Pico.getBookmarkGroupList(pico) == null) ?
         Pico.getDepth(pico) : Pico.getBookmarkGroupList(pico).getSelectedIndex();
    Pico.loadBookmark(pico,depth);
    Pico.setPendingState(pico,(byte) Pico.getSelectionCount(pico));
    
    if (Pico.getSelectionCount(pico) > 0) {
      // A selection count of 2 applies the flag as true, and any other positive count applies it
      // as false.
      if (Pico.getSelectionCount(pico) == 2) Pico.applyFlag(pico,true);
      else Pico.applyFlag(pico,false);
      Pico.applyIndex(pico,depth);
      Pico.applyText(pico,Pico.getSearchText(pico));
      Pico.applyCount(pico,Pico.getScrollPosition(pico));
    }
    
    // Empty text is applied when there is no error form; otherwise its first item is read as a
    // TextField.
    Pico.applyText(pico,(Pico.getErrorForm(pico) == null) ? "" :
				 ((TextField) Pico.getErrorForm(pico).get(0)).getString());
    Pico.collectSelected(pico,Pico.getRecentList(pico));
    Pico.collectSelected(pico,Pico.getTagList(pico));
    Pico.collectSelected(pico,Pico.getFolderChoiceList(pico));
    Pico.applyText(pico,(Pico.getAddressBox(pico) == null) ? "" :
                                Pico.getAddressBox(pico).getString());
    
    // report each entry of the main list with its timestamp, if known
    if (Pico.attachmentLoader != null && 
        Pico.getMainList(pico) != null && Pico.getMainList(pico).size() > 0) {
      // The count goes first, then a flag for each entry, and for entries with a timestamp also
      // its text, time and dialog.
      Pico.applyCount(pico,Pico.getMainList(pico).size());
      for (int loop = 0; loop < Pico.getMainList(pico).size(); loop++) {
        String urlText = Pico.getMainList(pico).getString(loop);
        long when;
        if ((when = Pico.attachmentLoader.getTimestamp(urlText)) == -1) {
          Pico.applyFlag(pico,false); 
        } else {
          Pico.applyFlag(pico,true); 
          Pico.applyText(pico,urlText);
          Pico.applyTimestamp(pico,when);
        
          Pico.dispatchDialog(pico,Pico.attachmentLoader,urlText);
        }
      }
    } else {
      // A count of 0 is applied when there is no loader or the list is empty.
      Pico.applyCount(pico,0);
    }
        
    Pico.restartFetch(pico);  
  }
  
  private final Pico pico;
}
