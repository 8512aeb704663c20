package com.weldatec.pico;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;
import com.weldatec.files.AttachmentLoader;
import com.weldatec.storage.CookieStore;
import com.weldatec.relay.ProxyRelay;
import com.weldatec.transport.HttpTransport;

public class Pico extends MIDlet implements PicoListener, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {

   private Vector accounts;
   private Vector browseMenu;
   private Form settingsForm;
   private Form form;
   private Bookmark accountsSettings;
   public static long startTime=0;
   public static long lastReadTime=0;
   public static long bytesReceived=0;
   public static long endTime=0;
   private int inboxIndex;
   private int browseIndex;
   private int composeMenuIndex;
   private int idxPhone;
   private int draftsIndex;
   private int accountIndex;
   private int aboutMenuIndex;
   private int archiveIndex;
   private int contactsIndex;
   private int labelIndex;
   private int errorCount;
   private int folderIndex;
   private int accountIndex2;
   private int serverIndex;
   private int accountsItem;
   private int accountOptionIndex;
   private int shareIndex;
   static Display display;
   private List mainMenuScreen;
   private List authRealmList;
   private List addFeedList;
   private Form statsForm;
   private Vector history;
   private List mainList;
   private List accountList2;
   private List browseList2;
   private List aboutScreen;
   private List accountList3=null;
   private boolean busy2;
   private List previousList;
   private Vector accounts2=new Vector();
   private List composeList;
   private Form browserSettingsForm=null;
   private Form generalSettingsForm=null;
   private Form headlineSettingsForm=null;
   private Form touchscreenSettingsForm=null;
   private Form recentContactsForm=null;
   public static int requestCount=0;
   public static TextBox searchBox=null;
   public static boolean debugMode;
   private List savedList;
   private List draftList;
   private CommandBinding selectedLink;
   private List currentScreen3;
   private int saveIndex;
   private int fullsizeIndex;
   private int zoomIndex;
   private int ocrIndex;
   private int textIndex;
   private int linkIndex;
   private int imageIndex;
   private int urlIndex;
   private int emailIndex;
   private int smsIndex;
   private int twitterIndex;
   private byte[] shareBytes;
   private String shareMimeType;
   private List sharedScreenOne;
   private List sharedScreenTwo;
   private String shareText;
   private TextBox emailSubjectBox;
   static final Command shareCommand = new Command("Share", 1, 100);
   private Hashtable faviconUrls;
   private Image faviconImage;
   private Image defaultItemImage;
   private String articleTitle;
   private static Command searchCommand;
   private static Command resetCommand;
   static final Command okCommand;
   static final Command okCommand2;
   static final Command backCommand;
   private static Command cmdOk;
   private static Command selectCommand;
   static final Command backCommand2;
   static final Command openCommand;
   static final Command deleteCommand2;
   static final Command refreshCommand2;
   static final Command cmdSave;
   static final Command homeCommand;
   static final Command archiveCommand;
   static final Command cancelCommand;
   private FetchWorker worker=null;
   private Object accountSettings;
   private String currentFolder;
   public static Settings settings;
   private Vector fetchStack;
   public static String appName;
   public static String appUrl;
   private boolean busy3=false;
   public static AttachmentLoader attachmentPicker;
   public static CookieStore cryptoEngine;
   public static ProxyRelay connection;
   public static HttpTransport emailSender;
   private List feedList;
   private Vector headlineUrls;
   private List errorForm;
   private Vector feeds=new Vector();
   private String feedUrl;
   private Vector headlineIds;

   private void handleSavedCommand(Command cmd) {
      if(cmd==backCommand) {
         display.setCurrent(previousList);
         }
      else {
         if(cmd==okCommand2) {
            applySelection(savedList);
			// After the checks are copied back, the screen goes back to previousList.
			display.setCurrent(previousList);
			}
      }
   }

   private void handleDraftCommand(Command cmd) {
      if(cmd==backCommand) {
         display.setCurrent(previousList);
         }
      else {
         if(cmd==okCommand2) {
            applySelection(draftList);
			// After the checks are copied back, the screen goes back to previousList.
			display.setCurrent(previousList);
			}
      }
   }

   private void handleAboutCommand(Command c) {
      int selectedIndex;

      if (c == backCommand2) {
         display.setCurrent(mainList);
         } else if (c == selectCommand || c == List.SELECT_COMMAND && !settings.touchscreen) {
            selectedIndex = ((List) aboutScreen).getSelectedIndex();
            // Each about entry is matched by the index stored when the list was built, not by its
            // text.
            if (selectedIndex == errorCount) {
               openUrl("http://proxy.vendor.example/MobileApp/3.5/usersguide.html",true,(byte)0,true);
               } else if (selectedIndex == folderIndex) {
                  openUrl("http://proxy.vendor.example/MobileApp/3.5/about.html",true,(byte)0,true);
                  } else if (selectedIndex == serverIndex) {
                     openUrl("http://proxy.vendor.example/MobileApp/3.5/privacy.html",true,(byte)0,true);
					 } else if (selectedIndex == accountIndex2) {
						openUrl("http://support/",true,(byte)0,true);
						} else if (selectedIndex == labelIndex) {

	   statsForm=createForm("Statistics");
	   statsForm.addCommand(backCommand2);
	   statsForm.addCommand(okCommand2);
	   statsForm.addCommand(resetCommand);
	   // SMS figures appear only when connection or emailSender exists, and MMS only with
	   // emailSender. A result looks like "Since reset: <size> data, 3 SMS, 1 MMS messages".
	   String s=new StringBuffer("Since reset: ").append(formatSize(settings.resetBytes)).append(" data").toString();
	   if((connection!=null) || (emailSender!=null)) {
	      s=new StringBuffer().append(s).append(", ").append(startTime).append(" SMS").toString();
      }      
	   if(emailSender!=null) {
	      s=new StringBuffer().append(s).append(", ").append(bytesReceived).append(" MMS").toString();
      }   
	   if((connection!=null) || (emailSender!=null)) {
	      s=new StringBuffer().append(s).append(" messages").toString();
      }   
	   String s2=new StringBuffer().append(s).append("\n").toString();
	   statsForm.append(s2);
	   String s3;
	   // A resetTime of 0 means the counters have never been reset.
	   if(settings.resetTime==0) {
	      s3="Never";
         }
	   else {
	      Date d=new Date(settings.resetTime);
		  Calendar c2=Calendar.getInstance();
		  c2.setTime(d);
		  int day=c2.get(Calendar.DAY_OF_MONTH);
		  // Calendar.MONTH counts from 0, so January is shown as 1. The date is written
		  // day/month/year without zero padding.
		  int mon=c2.get(Calendar.MONTH)+1;
		  int yr=c2.get(Calendar.YEAR);
		  s3=new StringBuffer().append(day).append("/").append(mon).append("/").append(yr).toString();
       }  		             
	   statsForm.append(new StringBuffer("Reset date: ").append(s3).append("\n").toString());
	   statsForm.append(new StringBuffer("Data this month: ").append(formatSize(settings.monthlyBytes)).append("\n").toString());
	   if((connection!=null) || (emailSender!=null)) {
	      statsForm.append(new StringBuffer("SMS this month: ").append(lastReadTime).append("\n").toString());
       }   
	   if(emailSender!=null) {
	      statsForm.append(new StringBuffer("MMS this month: ").append(endTime).append("\n").toString());
       }
	   statsForm.setCommandListener(this);
	   display.setCurrent(statsForm);


              }               
   }

   }

   private void showShareOptions() {
      // -2 is neither a list index nor the "no selection" value -1, so the share list still opens
      // when there is no sharedScreenOne.
      int selectedIndex=-2;
	  if((sharedScreenOne!=null) && ((selectedIndex=((List)sharedScreenOne).getSelectedIndex())==-1)) {
	     showAlert((byte)-82,(byte)3,"Select an item to share");
       }  
	  if(selectedIndex!=-1) {	     
	     sharedScreenTwo=new List("Share Using",3);
	     emailIndex=sharedScreenTwo.append("Email",null);
	     ((List)sharedScreenTwo).setSelectedIndex(emailIndex,true);
	     // SMS needs a connection or emailSender. An image needs emailSender specifically. A value
	     // of -1 keeps the option from matching any selected row.
	     if(((connection==null) && (emailSender==null)) || ((selectedIndex==imageIndex) && (emailSender==null))) {
	        smsIndex=-1;
	        }
	     else {
	        smsIndex=sharedScreenTwo.append("SMS",null);
         }         
	     // Images cannot go to Twitter, so that row is left out.
	     if(selectedIndex==imageIndex) {
	        twitterIndex=-1;
	        }
	     else {
	        twitterIndex=sharedScreenTwo.append("Twitter",null);
         }        
	     ((Displayable)sharedScreenTwo).addCommand(selectCommand);
	     ((Displayable)sharedScreenTwo).addCommand(backCommand2);
	     ((Displayable)sharedScreenTwo).setCommandListener(this);
	     display.setCurrent(sharedScreenTwo);
       }  
   }

   private void handleShareCommand(Command c) {
      if (c == selectCommand || c == List.SELECT_COMMAND && !settings.touchscreen) {
         Pico pico=this;
		 String url2=null;
		 byte[] shareBytes;
		 String mimeType;
		 int selectedIndex2=-1;
		 if(pico.sharedScreenOne!=null) {
		    selectedIndex2=((List)pico.sharedScreenOne).getSelectedIndex();
         }
		    
		 // With no item picked on sharedScreenOne, the URL comes from, in order: the headline list
		 // (when accountSettings is null), the current account address, or accountsSettings.
		 if(selectedIndex2==-1) {
		    if((pico.accountSettings==null) && (pico.errorForm!=null)) {
			   int i2=((List)pico.errorForm).getSelectedIndex();
			   // The bounds check keeps a headline row without a stored URL, such as "Load
			   // More...", from reaching elementAt.
			   if((i2>=0) && (pico.headlineUrls!=null) && (i2<pico.headlineUrls.size())) {
			      url2=(String)pico.headlineUrls.elementAt(i2);
               }    
		       }
			else if(((List)pico.mainList).getSelectedIndex()==pico.accountIndex) {
			   if(pico.accountSettings instanceof ParsedAddress) {
			      url2=((ParsedAddress)pico.accountSettings).describe();
               }   
               }
			else if(pico.accountsSettings!=null) {
			   url2=pico.accountsSettings.url;
            }    
            }     
		 else if(selectedIndex2==pico.textIndex) {
		    url2=pico.currentFolder;
			}
		 else if((selectedIndex2==pico.linkIndex) || (selectedIndex2==pico.urlIndex)) {
		    url2=pico.shareText;
         }   
		 // strip the marker used for full-size image links
		 if(url2!=null) {
		    if(url2.startsWith("fullsize:")) {
			   if(url2.length()>9) {
			      url2=url2.substring(9);
               }    
                }
             }
		   
		 shareBytes=pico.shareBytes;
		 mimeType=pico.shareMimeType;
		 int selectedIndex=((List)pico.sharedScreenTwo).getSelectedIndex();
		 int selectedIndex3=-1;
		 if(pico.sharedScreenOne!=null) {
		    selectedIndex3=((List)pico.sharedScreenOne).getSelectedIndex();
         }    
	     if(selectedIndex==-1) {
		    showAlert((byte)-81,(byte)3,"Select how to share");
			}
	     else {
		    // Only the image entry carries bytes and a MIME type. For every other entry, and when
		    // nothing is selected, they are dropped. For the image, the URL is dropped, so the
		    // share carries the bytes alone.
		    if((selectedIndex3!=pico.imageIndex) || (selectedIndex3==-1)) {
			   shareBytes=null;
			   mimeType=null;
            }
			else {
			   url2=null;
            }   
	        if(selectedIndex==pico.emailIndex) {
		       // Email sharing needs at least one configured account in accounts2.
		       if(pico.accounts2.size()==0) {
			      showAlert((byte)106,(byte)3,"You must configure an email account first by selecting: 'Accounts'");
                  }
		       else {
			      pico.prepareMessage(null,0,-1,null,null,null,null,url2,null,null,-1,false,false,true,shareBytes,mimeType);
			      pico.showCompose();
			      }                      
                 }
			else if(selectedIndex==pico.smsIndex) {
			   pico.showSmsForm(null,mimeType,shareBytes,url2);
			   }
			else if(selectedIndex==pico.twitterIndex) {
			   try {
			      // The TextBox constructor throws IllegalArgumentException when the text is
			      // longer than the maximum size, 1164 here. That case is reported as too large to
			      // tweet.
			      pico.emailSubjectBox=new TextBox("Tweet",url2,1164,TextField.ANY);
				  }
			   catch(IllegalArgumentException iae) {
			      pico.emailSubjectBox=null;
               }      
			   if(pico.emailSubjectBox==null) {
			      showAlert((byte)-83,(byte)3,"Link is too large to tweet");
				  }
			   else {
			      pico.emailSubjectBox.addCommand(okCommand2);
			      pico.emailSubjectBox.addCommand(backCommand);
			      pico.emailSubjectBox.setCommandListener(this);
				  // When no Twitter login is stored, the login form is shown first. Otherwise the
				  // tweet box opens directly.
				  if((settings.twitterUser==null) || (settings.twitterUser.length()==0)) {
				     pico.showTwitterForm(pico.emailSubjectBox,pico.sharedScreenTwo,true);
                     }
				  else {	     
			         display.setCurrent(pico.emailSubjectBox);
                  }				  
               }
   
			   }	
            }
            
         }
      else if (c == backCommand2) {
         // Back from a share started on a headline returns to the account list, the headline list,
         // the top view, or the main list, in that order of preference.
         if(sharedScreenOne==null) {
	        if(((List)mainList).getSelectedIndex()==accountIndex) {
	           display.setCurrent(accountList3);
		       }
	        else if(errorForm!=null) {
	           display.setCurrent(errorForm);
		       }
	        else if((browseMenu!=null) && (browseMenu.size()>0)) {
	           showTopView();
		       }
			else {
			   display.setCurrent(mainList);
            }	
            }
		 else {
		    display.setCurrent(sharedScreenOne);
         }   
         }
   }

   private void handleDetailCommand(Command cmd,Displayable d) {
      int selectedIndex;
	  PageState p;

	  PageInfo pi;
      if (cmd == backCommand) {
         handleBrowseCommand(backCommand2);
         }
      else if (cmd == selectCommand || cmd == List.SELECT_COMMAND && !settings.touchscreen) {
         if((selectedIndex=((List)currentScreen3).getSelectedIndex())!=-1) {
	        boolean sslFlag;
			byte menuFlag;
			p=(PageState)history.lastElement();
			sslFlag=p.loadImages;
			menuFlag=p.imageQuality;
			pi=null;
			// pi is set only on the inbox/accountsItem path with a non-empty fetchStack. The
			// isNumericVersion branches below read pi.id, pi.charset and pi.width, so they depend
			// on the link coming from that path.
			if((((List)mainList).getSelectedIndex()==inboxIndex) && (((List)accountList2).getSelectedIndex()==accountsItem) && (fetchStack!=null) && (fetchStack.size()>0) && (currentList()!=null)) {
			   pi=currentItem(-1);
            }			   		   
            // In this branch the worker is not started. The document language list is shown
            // instead.
            if(selectedIndex==ocrIndex) {
			   startLoader((byte)18,true,true,menuFlag,settings.savePages,null);
			   if(isNumericVersion(selectedLink.label)) {
			      setLoaderFlag(true);
			      loadAccountSettings(pi.id);
			      sendStatus(pi.charset);
			      sendInt(pi.width);
			      sendStatus(selectedLink.label);
			      }
			   else {
			      setLoaderFlag(false);
			      writeRequestUrl(selectedLink.label);
			      }
			   authRealmList=new List("Document language",1);
			   String[] ls={"Bulgarian","Chinese (Traditional)","Chinese (Simplified)","Czech","Danish","Dutch","English","Finnish","French","German","Greek","Hungarian","Indonesian","Italian","Jaspanese","Korean","Latvian","Norwegian","Polish","Portuguese","Romanian","Russian","Slovakian","Slovenian","Spanish","Swedish","Turkish","Ukranian","Vietnamese"};
			   for(int x=0;x<ls.length;x++) {
			      authRealmList.append(ls[x],null);
               }
			   authRealmList.addCommand(okCommand2);
			   authRealmList.addCommand(backCommand2);
			   authRealmList.setCommandListener(this);
			   display.setCurrent(authRealmList);
			   }
			else if(selectedIndex==saveIndex) {
			   attachmentPicker.open(this,selectedLink.data,(String)selectedLink.target,display,null,settings.touchscreen,settings.confirmDelete);
               }
            else if(selectedIndex==zoomIndex) {
			   busy3=true;	  
			   if(isNumericVersion(selectedLink.label)) {
                     currentFolder=(String)selectedLink.target;				   
					 // Full-size loads are opcode 4, so they keep a copy per saveMessages rather
					 // than savePages.
					 startLoader((byte)4,true,sslFlag,menuFlag,settings.saveMessages,null);
					 loadAccountSettings(pi.id);
					 sendStatus(pi.charset);
					 sendInt(pi.width);
					 // This prefix is what handleShareCommand strips again when a link like this
					 // is shared.
					 sendStatus(new StringBuffer("fullsize:").append(selectedLink.label).toString());
                     }
				  else {
				     startLoader((byte)5,true,sslFlag,menuFlag,settings.savePages,null);
					 writeRequestUrl(selectedLink.label);
                  }   
				  worker.start();   
				  }
            else if(selectedIndex==fullsizeIndex) {
			   startLoader((byte)17,true,true,menuFlag,false,null);
			   if(isNumericVersion(selectedLink.label)) {
			      setLoaderFlag(true);
			      loadAccountSettings(pi.id);
			      sendStatus(pi.charset);
			      sendInt(pi.width);
			      sendStatus(selectedLink.label);
			      }
			   else {
			      setLoaderFlag(false);
			      sendStatus(selectedLink.label);
               }
			   worker.start();
			   }
         }   
		}
   }
   
   private void launchUrl(String s,String url) {     
	  // When native browsing is on, the platform opens the URL. A failed request only shows an
	  // alert, and the built-in loader is not used as a fallback.
	  if(settings.launchBrowser) {
        try {
        platformRequest(url);
        }
        catch(Exception e) {
		showAlert((byte)-65,(byte)3,"Failed to launch browser for this URL");
		}
		}		
	else {
	   stopWorker();
	   startLoader((byte)32,true,settings.loadImages,settings.imageQuality,settings.savePages,null);
	   sendStatus(s);
	   writeRequestUrl(url);
	   worker.start();
	   }  
   }

   
   private void handleItemCommand(Command c) {
      if(c==backCommand2) {
         if(((List)browseList2).getSelectedIndex()==accountOptionIndex) {
	        display.setCurrent(browseList2);
		    }
	     else {
	        display.setCurrent(feedList);
         }	
         }
      else if((c==openCommand) || (c == List.SELECT_COMMAND && !settings.touchscreen)) {
         int selectedIndex2;
	     String selLabel;
		 String s;
		 if((selectedIndex2=((List)errorForm).getSelectedIndex())<0) {
		 
		 }
	     else if("Load More...".equals(selLabel=((List)errorForm).getString(selectedIndex2))) {
		    // With no single feedUrl, the request covers every enabled feed. The data is sent as
		    // offset, headline count, number of feeds, then one URL per feed. The count must equal
		    // the number of URLs the loop sends, so countValidFeeds and the filter below have to
		    // agree.
		    if(this.feedUrl==null) {
		       startLoader((byte)33,true,false,(byte)0,false,"Load More...");
                // The offset leaves out the trailing "Load More..." row. For example, 10 headlines
                // plus that row give a size of 11 and send 10.
                sendInt(((List)errorForm).size()-1);
				sendInt(settings.headlinesPerListing);
                int enabledCount=countValidFeeds();
				sendInt(enabledCount);
				int feedCount=feeds.size();
				for(int x=0;x<feedCount;x++) {
				   IconEntry ie=(IconEntry)feeds.elementAt(x);
				   if((ie!=null) && (ie.enabled) && (ie.url!=null) && (ie.url.length()!=0)) {
				      sendStatus(ie.url);
                   }   
                    }
				    setLoaderFlag(settings.showPreviewThumbnail);
					worker.start();
					}
			else {
			   // For a single feed, the order is feed URL, then offset, then headline count.
			   startLoader((byte)29,true,false,(byte)0,false,"Load More...");
			   sendStatus(feedUrl);
			   sendInt(((List)errorForm).size()-1);
			   sendInt(settings.headlinesPerListing);
			   setLoaderFlag(settings.showPreviewThumbnail);
			   worker.start();
            }   	
            }
		    else {
		       s=(String)headlineUrls.elementAt(selectedIndex2);
			   articleTitle=selLabel;
			   // A headline opens only when both its URL and its label are non-empty.
			   if((s!=null) && (s.length()!=0) && (selLabel!=null) && (selLabel.length()!=0)) {
				  String link2=s;
				  Pico pico2=this;
				  // remember the link as read and switch its icon
				  if((link2!=null) && (link2.length()!=0) && (pico2.faviconUrls!=null)) {
				     // Links already in faviconUrls are not written again, so each link gets at
				     // most one "Picor" record. That record holds the link in UTF and the time it
				     // was read.
				     boolean isPresent=pico2.faviconUrls.containsKey(link2);
					 if(!isPresent) {
					    RecordStore store=null;
						try {
						   store=RecordStore.openRecordStore("Picor",true);
                           ByteArrayOutputStream baos=new ByteArrayOutputStream();
						   DataOutputStream dos;
						   (dos=new DataOutputStream(baos)).writeUTF(link2);
						   dos.writeLong(new Date().getTime());
						   dos.flush();
						   byte[] bs=baos.toByteArray();
						   store.addRecord(bs,0,bs.length);
						   } catch(Exception iae) {
						   }
						finally {
						   // This runs in finally, so the link is marked read in memory even when
						   // the record store write fails.
						   pico2.faviconUrls.put(link2,"");
						   // The icon changes only while the row still shows the default image.
						   if(((List)pico2.errorForm).getImage(((List)pico2.errorForm).getSelectedIndex())==pico2.defaultItemImage) {
						      ((List)pico2.errorForm).set(((List)pico2.errorForm).getSelectedIndex(),((List)pico2.errorForm).getString(((List)pico2.errorForm).getSelectedIndex()),pico2.faviconImage);
                           }   
						   closeQuietly(null,store);
									         
						   }
						   }
							 
                  }
				  	   				    
                      
			   if(settings.showArticleSnippet) {
				  Pico pico=this;
				  String text=null;
				  String lastApic=s;
				  String prefix=selLabel;
				  // The proxy gets the headline id when browsing through the account option, and
				  // the selected feed URL otherwise. The id or feed URL is sent first, then the
				  // title, then the link.
				  if(((List)pico.browseList2).getSelectedIndex()==pico.accountOptionIndex) {
				     int index;
				     if((index=((List)pico.errorForm).getSelectedIndex())>=0) {
					    text=(String)pico.headlineIds.elementAt(index);
                        }
                     }
				   else {
				      IconEntry entry=(IconEntry)pico.feeds.elementAt(((List)pico.feedList).getSelectedIndex());
					  text=entry.url;
                      }
				   if((text!=null) && (text.length()!=0)) {	     
				      pico.stopWorker();
				      pico.startLoader((byte)43,true,settings.loadImages,settings.imageQuality,settings.savePages,null);
				      pico.sendStatus(text);
				      pico.sendStatus(prefix);
				      pico.sendStatus(lastApic);
				      pico.worker.start();   
				      }
					}       
			   else {
			      launchUrl(selLabel,s);
			   }   
			   }				   
            }
			}
      else if(c==shareCommand) {
         // Clearing sharedScreenOne makes showShareOptions skip its selection check. Clearing
         // accountSettings makes handleShareCommand take the URL from the selected headline.
         sharedScreenOne=null;
		 accountSettings=null;
		 stopWorker();
		 showShareOptions();
		 }
			   
   }

   private void handleTouchscreenCommand(Command c) {
      if(c==cmdOk) {
         ChoiceGroup touchCg=(ChoiceGroup)touchscreenSettingsForm.get(0);
		 settings.touchscreen=touchCg.isSelected(0);
		 saveSettings2();
		 }
      // The form is dropped on both OK and cancel, so changes not confirmed with OK are lost.
      touchscreenSettingsForm = null;
      display.setCurrent(composeList);
   }

   private void handleGeneralCommand(Command c) {
      if(c==cmdOk) {
         try {
	        // A non-numeric or negative headline count becomes 10. Zero is accepted.
	        settings.headlinesPerListing=Integer.parseInt(((TextField)headlineSettingsForm.get(0)).getString());
			}
	     catch(NumberFormatException iae) {
	        settings.headlinesPerListing=10;
			}
	     if(settings.headlinesPerListing<0) {
	        settings.headlinesPerListing=10;
			}							      
	     ChoiceGroup generalCg=(ChoiceGroup)headlineSettingsForm.get(1);
		 settings.launchBrowser=generalCg.isSelected(1);
		 ChoiceGroup browserCg=(ChoiceGroup)headlineSettingsForm.get(2);
		 settings.showArticleSnippet=browserCg.isSelected(0);
		 settings.showPreviewThumbnail=browserCg.isSelected(1);
		 saveSettings2();
		 }
      // The form is dropped whether or not OK was chosen.
      headlineSettingsForm=null;
      display.setCurrent(mainMenuScreen);
   }

   private void handleBrowserCommand(Command c) {
      if(c==cmdOk) {
         ChoiceGroup browserCg=(ChoiceGroup)browserSettingsForm.get(0);
		 settings.fontSize=browserCg.getSelectedIndex();
		 ChoiceGroup browserCg2=(ChoiceGroup)browserSettingsForm.get(1);
		 // getSelectedFlags needs an array at least as long as the choice group, so the group must
		 // hold no more than these seven options. Their order must match the fields below.
		 boolean[] fields=new boolean[7];
		 browserCg2.getSelectedFlags(fields);
		 settings.identifyAsFirefox=fields[0];
		 settings.cookiesEnabled=fields[1];
		 settings.topBottomControls=fields[2];
		 settings.saveFormData=fields[3];
		 settings.animatedGifs=fields[4];
		 settings.javaScriptEnabled=fields[5];
		 settings.setFontEnabled=fields[6];
		 saveSettings2();
		 }
      browserSettingsForm=null;
      display.setCurrent(composeList);
      }

   private void handleHeadlineCommand(Command c) {
      if(c==cmdOk) {
         settings.password=((TextField)generalSettingsForm.get(0)).getString();
		 ChoiceGroup generalCg=(ChoiceGroup)generalSettingsForm.get(1);
		 settings.confirmDelete=generalCg.isSelected(0);
		 ChoiceGroup singleCg=(ChoiceGroup)generalSettingsForm.get(2);
		 settings.shortcutsEnabled=singleCg.isSelected(0);
		 ChoiceGroup soundsCg=(ChoiceGroup)generalSettingsForm.get(3);
		 settings.portIndex=(byte)soundsCg.getSelectedIndex();
		 saveSettings2();
         }
      generalSettingsForm=null;
      display.setCurrent(composeList);
   }

   private void handleSearchCommand(Command c) {
      if(c==backCommand2) {
         display.setCurrent(addFeedList);
         }
      else if(c==searchCommand) {
	     String urlText;
	     // Whitespace-only input is treated as empty and rejected before any loader starts.
	     if((urlText=((TextField)recentContactsForm.get(0)).getString())!=null) {
	        urlText=urlText.trim();
            }
	     if((urlText==null) || (urlText.length()==0)) {
	        showAlert((byte)-72,(byte)3,"Enter at least one search term");
			}
		 else {
		    // The terms are URL-encoded before they are sent.
		    String s=urlEncode(urlText);
			startLoader((byte)35,true,false,(byte)0,false,null);
			sendStatus(s);
			worker.start();
            }				
         }
	  
   }

}
