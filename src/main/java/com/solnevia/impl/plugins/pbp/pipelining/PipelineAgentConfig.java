/*
 * Holds pipeline agent settings (idle time, host preference, agent id, lock and reap timeouts)
 * with defaults, and PipelineAgent takes its default idle time and lock timeout from here.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import com.solnevia.impl.plugins.pbp.PlacementException;
import com.solnevia.impl.plugins.pbp.config.StoragePreference;

import java.lang.management.ManagementFactory;

public class PipelineAgentConfig {

    public static final int DEFAULT_IDLE_TIME = 3000; // 3sec
    /**
     * Same runtime MXBean name the agent uses as its id base, evaluated once when the class loads.
     */
    public static final String DEFAULT_AGENT_ID = ManagementFactory.getRuntimeMXBean().getName();
    public static final int DEFAULT_LOCK_TIMEOUT = 0; // 0sec
    public static final int DEFAULT_REAP_TIMEOUT = 60000; // 1min

    private int idleTime = DEFAULT_IDLE_TIME;
    /**
     * Starts null, so getHostPreference needs a successful setHostPreference first because it
     * calls toString on this field.
     */
    private StoragePreference hostPreference = null;
    private String agentId = DEFAULT_AGENT_ID;
    private int lockTimeout = DEFAULT_LOCK_TIMEOUT;
    private int reapTimeout = DEFAULT_REAP_TIMEOUT;

    public void setIdleTime(int time) {
        idleTime = time;
    }

    public int getIdleTime() {
        return idleTime;
    }

    /**
     * Only exact enum constant names convert; anything else, including null or lowercase input, is
     * rethrown as a PlacementException that lists the accepted values.
     */
    public void setHostPreference(String hostPref) {
        try {
            hostPreference = StoragePreference.valueOf(hostPref);
        }
        catch(Exception e) {
            throw new PlacementException("Unable to convert [" + hostPref + "] to a storage preference. Please choose one of the following: HOST | ANY");
        }
    }

    public String getHostPreference() {
        return hostPreference.toString();
    }

    public void setAgentId(String id) {
        agentId = id;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setReapTimeout(int timeout) {
        reapTimeout = timeout;
    }

    public int getReapTimeout() {
        return reapTimeout;
    }

    public void setLockTimeout(int timeout) {
        lockTimeout = timeout;
    }

    public int getLockTimeout() {
        return lockTimeout;
    }
}
