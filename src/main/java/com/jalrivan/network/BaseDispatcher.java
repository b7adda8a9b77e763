package com.jalrivan.network;

import android.content.Context;

import com.squareup.otto.Bus;

public abstract class BaseDispatcher {
     protected SMServer server ;
     protected Bus bus ;
     protected String authToken ;
     protected Context context;

    protected BaseDispatcher() {}

    /**
     * Must run before any event is handled. Fields are assigned before register(), so no handler
     * runs with them unset. Runs again on each sign-in; the dispatcher is registered once per bus.
     */
    public void init(SMServer server, Bus bus, String authToken, Context context){
        boolean registered = bus == this.bus;
        this.server=server;
        this.bus=bus;
        this.authToken = authToken;
        this.context=context;
        if (!registered) bus.register(this);
    }
}
