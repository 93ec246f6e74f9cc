/*
 * Holds an optional swipe-down Runnable that outside code sets and triggers, while each subclass
 * reports whether it supports swipe-down.
 */
package com.telledex.dpc.ui.fragments;

public abstract class SwipeDownAwareFragment extends NavigationHelperFragment{

    private Runnable swipeDownAction;

    public abstract boolean IsSwipeDownSupported();

    /**
     * Does nothing until an action has been set.
     */
    public void RunSwipeDownAction(){
        if(swipeDownAction != null){
            swipeDownAction.run();
        }
    }

    public void setSwipeDownAction(Runnable runnable) {
        swipeDownAction = runnable;
    }
}
