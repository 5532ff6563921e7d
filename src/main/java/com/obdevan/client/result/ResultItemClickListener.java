package com.obdevan.client.result;

import android.view.View;

/**
 * Presses one button of a result handler.
 */
public class ResultItemClickListener implements View.OnClickListener {

    private final ResultHandler resultHandler;

    private final int index;

    public ResultItemClickListener(ResultHandler resultHandler, int index) {
        this.resultHandler = resultHandler;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        resultHandler.handleButtonPress(index);
    }
}
