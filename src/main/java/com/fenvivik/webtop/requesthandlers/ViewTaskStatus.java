/*
 * Gathers every task definition known to the task manager into a list for the admin template
 * taskStatus.vm.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.service.tasks.TaskDefinition;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ViewTaskStatus extends TopRequestHandler implements ContextRequestHandler {

    public String execute( UserContext userContext ) throws RequestException {
        String tmplate = "/admin/taskStatus.vm";
                
        HashMap taskDef = ServiceManager.taskManager.getTaskDefinitions();
        ArrayList tasks = new ArrayList();
        
        // The list follows the map's key iteration order, so it is not sorted in any particular
        // way.
        for( Iterator it = taskDef.keySet().iterator(); it.hasNext(); ) {
            TaskDefinition td = (TaskDefinition)taskDef.get( it.next() );
            tasks.add( td );
        }
        
        // An empty map yields an empty list rather than a missing entry.
        userContext.context.put( "tasks", tasks );
        
        return tmplate;
    }
}
