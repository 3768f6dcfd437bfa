/*
 * Workflow result listener that, when notified, logs at FINER level the entity id and module given
 * to its constructor.
 */
package com.adventnet.crm.workflow.util;

import com.adventnet.workengine.WorkFlowEvent;
import com.adventnet.workengine.WorkFlowResultListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RuleEvaluationListener implements WorkFlowResultListener {

     private static Logger logger = Logger.getLogger(RuleEvaluationListener.class.getName());

     /**
      * Both fields are set once in the constructor and used only in the log message.
      */
     private Long seId;
     private String module;

     public RuleEvaluationListener(Long seId, String module)
     {
	  this.seId = seId;
          this.module = module;
     }

    public void notifyListener(WorkFlowEvent workFlowEvent)
    {
         // Parameters fill {0} and {1} in order, and the message is built only when FINER is
         // enabled.
         logger.log(Level.FINER,"Rules evaluated for Entity with Id: {0} of {1} module.", new Object[]{seId, module});
    }
}
