package com.obdevan.client.result;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

import obdevan.barcode.qrcode.flashlight.scanner.R;

/**
 * The actions offered for one parsed result: share its contents and search the web for them.
 */
public class ResultHandler {

    private static final int[] BUTTON_ICONS = {
            android.R.drawable.ic_menu_share, android.R.drawable.ic_menu_search};

    protected final Activity activity;

    private final ParsedResult parsedResult;

    public ResultHandler(Activity activity, ParsedResult parsedResult) {
        this.activity = activity;
        this.parsedResult = parsedResult;
    }

    public ParsedResultType getType() {
        return parsedResult.getType();
    }

    public ParsedResult getParsedResult() {
        return parsedResult;
    }

    public CharSequence getDisplayContents() {
        return parsedResult.getDisplayResult();
    }

    public String getTypeName() {
        return activity.getResources().getStringArray(R.array.result_types)[getType().ordinal()];
    }

    public int getTypeIcon() {
        return android.R.drawable.ic_menu_info_details;
    }

    public boolean isSensitive() {
        return false;
    }

    public int getButtonCount() {
        return BUTTON_ICONS.length;
    }

    public int getButtonIcon(int index) {
        return BUTTON_ICONS[index];
    }

    public void handleButtonPress(int index) {
        String text = getDisplayContents().toString();
        Intent intent;
        if (index == 0) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text);
        } else {
            intent = new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, text);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            handleLaunchFailure(activity, intent, text);
        }
    }

    /**
     * Tells the user that no app could take the intent for the text.
     */
    public static void handleLaunchFailure(Activity activity, Intent intent, String text) {
        Toast.makeText(activity, "No app can open " + text, Toast.LENGTH_LONG).show();
    }
}
