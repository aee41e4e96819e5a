/*
 * Holds the values for one remote timeout: a delay, an event string, a timeout, a ShowType of idle
 * or error, and the remote source it belongs to. All fields are set in the constructor and exposed
 * only through getters, so an instance never changes after it is built.
 */
package com.elmeno.nquire350main.cmdcallback;

import android.support.annotation.NonNull;

import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;

/**
 * Remote timeout data container
 *
 */
public class RemoteTimeoutEvent {
    public enum ShowType{
        SHOW_IDLE,
        SHOW_ERR;
    }
    private int delay;
    private String event;
    private int timeout;
    private ShowType showType;
    private RemoteCmdThreadMgr.RemoteCmdSrc remote;

    public String getEvent() {
        return event;
    }

    public int getDelay() {
        return delay;
    }

    public int getTimeout() {
        return timeout;
    }

    public ShowType getShowType() {
        return showType;
    }

    public RemoteCmdThreadMgr.RemoteCmdSrc getRemote() {
        return remote;
    }

    public RemoteTimeoutEvent(int delay, @NonNull String event, int timeout, @NonNull ShowType type, @NonNull RemoteCmdThreadMgr.RemoteCmdSrc src) {
        this.delay = delay;
        this.event = event;
        this.timeout = timeout;
        this.showType = type;
        this.remote = src;
    }
}
