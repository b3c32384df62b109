package com.minolia.overseas.callback;

/**
 * Attaches itself to the Publisher when created; detach() stops it from hearing any later event.
 */
public abstract class BaseListener {

    public BaseListener() {
        Publisher.instance().attach(this);
    }

    public void detach() {
        Publisher.instance().detach(this);
    }
}
