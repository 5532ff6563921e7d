package com.obdevan.app.ui;

public interface FragmentCallbacks {

    /**
     * A resumed fragment tells the activity which bar to show (true: the menu bar) and which of
     * its slots to highlight.
     */
    interface ActivityResumeListener {
        void onFragmentResume(boolean menuBar, int slot);
    }
}
