/*
 * Runs as a work-engine task that reads mail for each account row in the CrmMailConfig table and
 * hands each message to a mail processor. Host, folder name and protocol come from a properties
 * file under the server.dir system property, while the user name and password come from each row.
 * For each account it connects a JavaMail store, opens the folder read-write and fetches every
 * message. Each message the processor accepts is flagged DELETED, and at most 50 are accepted per
 * account. The shared folder and store fields are reused for each account, and closeResources
 * closes them with expunge before the next account starts.
 */
package com.adventnet.crm.workflow.util;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

/**
 * Fetch Mails from the mailbox and process the mails.
 */
public class MailFetcher implements Task {
    static Logger logger = Logger.getLogger(MailFetcher.class.getName());

    /**
     * Holds the current account's folder and store, overwritten on each loop pass; closeResources
     * acts on whatever these point to.
     */
    Folder folder = null;
    Store  store  = null;
    /**
     * Only incremented, so it counts every message attempted over the life of this instance,
     * failed ones included.
     */
    int counter = 0;
	ZohoMailProcessor zohoMailProcessor = null;
	Long interval = null;
	boolean isOk = false;
	
	boolean initialize = false;

    String host = null;
    String username = null;
    String password = null;
    String mailbox = null;
    String protocol = null;

	@SuppressWarnings("rawtypes")
    public void executeTask(TaskContext taskContext)throws TaskExecutionException
    {
    	System.out.println("inside MailFetcher ::: "+new Date());
        zohoMailProcessor = new ZohoMailProcessor();
        Properties properties = new Properties();
        // If server.dir is unset the path starts with "null", loading fails, the iterator stays
        // null and the task does nothing.
        String file = System.getProperty("server.dir")+"/conf/AdventNetCRMSFA/MailServerConfiguration.properties";
        DataObject dobj = null;
        Iterator mailConfigIter = null;
        try {
            	properties.load(new FileInputStream(new File(file)));
            	host = properties.getProperty("HOST_NAME");
            	mailbox = properties.getProperty("MAILBOX");
            	protocol = properties.getProperty("INCOMING_SERVER");
            	// A null criteria fetches every CrmMailConfig row, read through the non-cached
            	// handle so current values are used.
            	dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmMailConfig", (Criteria) null);
            	mailConfigIter = dobj.getRows("CrmMailConfig");
        } 
        catch(Exception e) 
        {
        	e.printStackTrace();
        }
    	while(mailConfigIter!=null && mailConfigIter.hasNext())
    	{
    		Row mailRow = (Row)mailConfigIter.next();
    		// Both credentials get the "org" prefix, so a USERNAME of "sales" connects as
    		// "orgsales".
    		username = "org"+mailRow.get("USERNAME");
    		password = "org"+mailRow.get("PASSWORD");
	        Properties props = new Properties();
	  	    // getDefaultInstance returns the JVM-wide shared session, so the empty properties only
	  	    // matter when it is first created.
	  	    Session session = Session.getDefaultInstance(props,null);
	  
	  	    try {
				store = session.getStore(protocol);
	  	    }
	  	    catch(NoSuchProviderException excep) {
	  	    	System.out.println("Exception in getting store.");
	  	    	excep.printStackTrace();
      		}
	  	    try {
	  	    	store.connect(host,username, password);
	  	    }
	  	    catch(MessagingException mexcep) {
	  	    	System.out.println("Exception when connecting to store.");	
	  	    	mexcep.printStackTrace();
	  	    	// Skips to the next account without touching the folder or calling closeResources.
	  	    	continue;
	  	    }
	  	    try {
	  	    	folder = store.getFolder(mailbox);
	  	    	// READ_WRITE is needed so DELETED flags can be set and then expunged when the
	  	    	// folder is closed.
	  	    	folder.open(Folder.READ_WRITE);
	  	    } catch(MessagingException folderExcep) {
	  		   	System.out.println("Exception when trying to open folder.");
	  		   	folderExcep.printStackTrace();
	  	    }
			initialize = true;
	  	    //Now let's process the mails.
	        int total_msg_count 	= 	0;
	        // Caps how many accepted messages are handled per account per run.
	        int max_process_count 	=	50;
	        System.out.println("Into the second while loop...");
	  	    if(initialize) {
	  	    	max_process_count 	=	50;
	  	    	try {
					total_msg_count = folder.getMessageCount();
					System.out.println("total_msg_count : "+total_msg_count);
					System.out.println("max_process_count : "+max_process_count);
				} catch (MessagingException messExcep) {
					System.out.println("Exception when getting total message count.");
					messExcep.printStackTrace();
					// total_msg_count stays 0 here, so the steps below treat the mailbox as empty.
					closeResources();
					System.out.println("Trying to connect again...");
				} catch(Exception ettn) {
		    		System.out.println("General Exception - Exception occured when trying to get count.");
		    		ettn.printStackTrace();
		    		System.out.println("SO RETURNING...");
		    	}
		    			    	
		    	if(total_msg_count == 0)
		    		closeResources();
		    	
		    	// With 12 messages the cap becomes 12; with 80 it stays 50.
		    	if(total_msg_count <= max_process_count)
		    		max_process_count = total_msg_count;
	        
		        System.out.println("Processing mails from 1 to "+total_msg_count);
	        
		        Message[] message;
		        try{
					// Fetches every message, not just the cap; the loop below enforces the limit.
					message = folder.getMessages(1, total_msg_count);
				}catch(MessagingException excep) {
					message = null;
					System.out.println("Error :: "+excep.getMessage());
					System.out.println("Exception when getting mails.");
					excep.printStackTrace();
				}	catch (Exception ettn) {
	            	message = null;
	            	System.out.println("General Exception - Exception when trying to get messages.");
	            	ettn.printStackTrace();
	            	System.out.println("SO RETURNING...");
				}
				// message stays null when fetching failed, e.g. on an empty, already closed folder
				int n = (message == null) ? 0 : message.length;
				// mails that fail stay in the mailbox; up to max_process_count others are processed past them
				int processed = 0;
		        // Only accepted messages count toward the cap: with 80 messages and 3 rejected
		        // among the first 53, indices 0 to 52 are visited.
		        for(int i=0;i<n && processed<max_process_count;i++) {
	            	try {
	            	  
	            		System.out.println("----------------------------------------------------------");
	        	  		System.out.println("                      S T A R T                           ");
	        	  		System.out.println("----------------------------------------------------------");
	          	  		System.out.println("Start processing message : "+(i+1));
	          	  		Message messObj = message[i];
	          	  		// The processor holds one message at a time, so it must be set before
	          	  		// processEMail is called.
	          	  		zohoMailProcessor.setMessage(messObj);
	          	  		System.out.println("Processing message with subject : "+messObj.getSubject()+" and messageid : "+((MimeMessage)messObj).getMessageID());
	          	  		System.out.println("Before processing the email...");
	          	  		boolean isProcessed = false;
	          	  		try {
	          	  			// An exception leaves isProcessed false, so the message is kept in the
	          	  			// mailbox.
	          	  			isProcessed = zohoMailProcessor.processEMail();
	          	  		} catch(Exception ett) {
	          	  			System.out.println("Error when processing");
	          	  			ett.printStackTrace();
	          	  			System.out.println("SO RETURNING...");
	          	  		}
	          	  		System.out.println("Before setting the flag to DELETED...isprocessed = "+isProcessed);
	          	  		if(isProcessed == false) {
	          	  			System.out.println("Did not process this message");
	          	  			System.out.println("RETURNING...");
	          	  		} else {
	          	  			processed++;
	          	  			try {
	                			// The flag only marks the message; it is removed when
	                			// closeResources closes the folder with expunge.
	                			messObj.setFlag(Flags.Flag.DELETED, true);
	                		} catch(Exception e) {
	                			System.out.println("javax.mail.MessagingException");//No I18N
	                			System.out.println("MT: Exception in setting the flag as DELETED");//No I18N
	                			e.printStackTrace();
	                			System.out.println("SO RETURNING...");
	                		}
	          	  		}
        	  		}
	            	catch(Exception eex) {
		            	System.out.println("Error in accessing : message["+i+"]");	
		            	eex.printStackTrace();
		            }
	            	counter++;
	            	System.out.println("Processed Message No. : "+counter);
		        }
		        // Closing here expunges this account's accepted messages before the next row
		        // replaces the folder and store fields.
		        closeResources();
	  	    }
    	}
    }
    
    	/**
    	 * Empty, so a running fetch loop is not interrupted by a stop request.
    	 */
    	public void stopTask() throws TaskExecutionException {
	
	}
   
    /**
     * The isOpen and isConnected checks make repeat calls harmless, as when an empty mailbox is
     * closed early and again after the loop.
     */
    public void closeResources() {
		try
	    {
			System.out.println("Before closing folder in closeResources");
			// close(true) expunges messages flagged DELETED; if it throws, the store close below
			// is skipped.
			if(folder!=null && folder.isOpen())
	    	{
		            System.out.println("folder is open so closing...");
		            folder.close(true);
		        }
		        System.out.println("before closing store");
				if(store!=null && store.isConnected()) {
					System.out.println("store is connected so closing...");
					store.close();
				}
	    }
	    catch (Exception xcep) {
	        System.out.println("Exception when closing folder/store");
	        xcep.printStackTrace();
	    }
	}
}
