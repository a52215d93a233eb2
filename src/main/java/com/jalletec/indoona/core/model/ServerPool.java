/*
 * Ordered list of IMS servers, with the same servers also grouped by server name, plus cursors for
 * walking through them. currentIndex moves over the whole list through advance and
 * advanceToNextGroup. indexByGroup keeps a separate position for each group, moved by
 * advanceInGroup. getCurrentInGroup combines the two: it takes the group of the current list
 * server and the position stored for that group. A pool whose expiry is 0 never expires.
 */
package com.jalletec.indoona.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServerPool implements Serializable {
	/**
	 * Position in servers. Each advance wraps it back to 0, so it stays below size(); getCurrent
	 * needs a non-empty list.
	 */
	private int currentIndex = 0;
    long expiresAt = 0;
    
    List<ImsServer> servers = new ArrayList<ImsServer>();
    /**
     * Group keys are server names, the same value that getCurrentInGroup and containsInGroup read
     * from a server.
     */
    HashMap<String, List<ImsServer>> serversByGroup = new HashMap<String, List<ImsServer>>();
    /**
     * Filled lazily by getGroupIndex, so a group with no entry counts as position 0.
     */
    HashMap<String, Integer> indexByGroup = new HashMap<String, Integer>();
    
    private String name;
    
    public ServerPool(String name, List<ImsServer> preferredServers, HashMap<String, List<ImsServer>> serversByGroup, long expiresAt) {
        this.name = name;
    	// The lists and the map are kept by reference, so later changes made by the caller show up
    	// in the pool.
    	this.servers = preferredServers;
    	this.serversByGroup = serversByGroup;
        this.expiresAt = expiresAt;
    }

    public boolean isValid() 
    {
        return (0 == expiresAt) || (expiresAt > System.currentTimeMillis());
    }
    
    public String getName() {
        return name;
    }

    public int size() {
        return servers.size();
    }

    public int countInGroup(String group) {
        List<ImsServer> groupList = serversByGroup.get(group);
        return (null != groupList) ? groupList.size() : 0;
    }

    public ImsServer getCurrent() {
        return servers.get(currentIndex);
    }

    public ImsServer getCurrentInGroup() {
        ImsServer serverAll = getCurrent();
        // The group is the current server's name; a group missing from the map yields null.
        String group = serverAll.getName();
        
        int currentInGroup = getGroupIndex(group);
        List<ImsServer> groupServers = serversByGroup.get(group);
        return (null != groupServers) ? groupServers.get(currentInGroup) : null;
    }

    public boolean contains(ImsServer server) {
        return (null != server) && servers.contains(server);
    }

    public boolean containsInGroup(ImsServer server) {        
        boolean contained = false;
        if (null != server) {
            String group = server.getName();
            List<ImsServer> groupServers = serversByGroup.get(group);
            contained = (null != groupServers) && groupServers.contains(server);
        }
        
        return contained;
    }

    public List<ImsServer> getServers() {
        return servers;
    }
    
    public HashMap<String, List<ImsServer>> getServersByGroup() {
        return serversByGroup;
    }

    public List<ImsServer> getServerList() {
        List<ImsServer> copy = new ArrayList<ImsServer>();
        for (ImsServer server : servers) {
            // Copies are new ImsServer objects built from name, host and port only. Their latency
            // is -1, and changing a copy leaves the pool untouched.
            copy.add(new ImsServer(server.getName(), server.getHost(), server.getPort()));
        }
        return copy;
    }
    
    public HashMap<String, List<ImsServer>> getServerGroups() {
        HashMap<String, List<ImsServer>> groupCopy = new HashMap<String, List<ImsServer>>();
        
        for (String groupName : serversByGroup.keySet()) {
            List<ImsServer> copy = new ArrayList<ImsServer>();
            for (ImsServer server : serversByGroup.get(groupName)) {
                copy.add(new ImsServer(server.getName(), server.getHost(), server.getPort()));
            }
            
            groupCopy.put(groupName, copy);
        }
        
        return groupCopy;
    }

    /** Finish this group of servers and go to the next one.  Return true to continue, false if no more servers available. */
    public boolean advanceToNextGroup() {
        boolean continueThis = true;
        List<String> usedGroups = new ArrayList<String>();
        // Groups already visited are all the names at or before the current index. Example with
        // names [A, A, B, A, C]: from index 1 the used set is {A}, so the cursor moves to B at 2.
        // From 2 it skips the A at 3 and lands on C at 4. From 4 nothing remains.
        for (int i = 0; i <= currentIndex; ++i) {
            ImsServer server = servers.get(i);
            String groupName = server.getName();
            if (!usedGroups.contains(groupName)) {
                usedGroups.add(groupName);
            }
        }
        boolean found = false;
        for (int i = currentIndex + 1; i < servers.size(); ++i) {
            ImsServer server = servers.get(i);
            String groupName = server.getName();
            if (!usedGroups.contains(groupName)) {
                currentIndex = i;
                found = true;
                break;
            }
        }
        // With no unvisited group left, the cursor wraps to 0 and false is returned. continueThis
        // never changes, so the result equals found.
        if (!found) {
            currentIndex = 0;
        }

        return continueThis && found;
    }

    /** Advances to the next server. Return true to continue, false if no more servers available and the current index is reset. */
    public boolean advance() {
        boolean continueThis = true;

        // Example with three servers: from index 2 the cursor would reach 3, so it wraps to 0 and
        // false is returned.
        ++currentIndex;
        if (currentIndex >= size()) {
            continueThis = false;
            currentIndex = 0;
        }

        return continueThis;
    }

    /** Similar to advance() but moves to the next server within the current server's group. Returns true to continue, false if no more servers in this group available and the group index is reset. */
    public boolean advanceInGroup() {
        boolean continueThis = true;

        ImsServer server = getCurrent();
        String group = server.getName();
        // Only the group's own position moves; currentIndex stays where it is. In a group of two
        // at position 1, the next position 2 is out of range, so it resets to 0 and returns false.
        // A group missing from the map has size 0 and always resets.
        int groupIndex = getGroupIndex(group);
        int groupSize = countInGroup(server.getName());
        ++groupIndex;
        if (groupIndex >= groupSize) {
            continueThis = false;
            indexByGroup.put(server.getName(), 0);
        } else {
            indexByGroup.put(server.getName(), groupIndex);
        }

        return continueThis;
    }

    /** Return the index of the current server in the given group. */
    private int getGroupIndex(String group) 
    {
        Integer index = indexByGroup.get(group);
        if (null == index) {
            index = 0;
            indexByGroup.put(group, index);
        }
        return index;
    }
}
