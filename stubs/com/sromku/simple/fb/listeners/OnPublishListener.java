/*
 * Stand-in for the Simple Facebook library's OnPublishListener (the answer to a publish); every
 * step does nothing unless overridden.
 */
package com.sromku.simple.fb.listeners;

public abstract class OnPublishListener {

    public void onThinking() {
    }

    public void onException(Throwable throwable) {
    }

    public void onFail(String reason) {
    }

    public void onComplete(String response) {
    }
}
