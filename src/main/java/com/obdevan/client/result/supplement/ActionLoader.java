package com.obdevan.client.result.supplement;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.obdevan.client.history.ResultStore;
import com.obdevan.client.result.ResultHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fills the supplement line of a link with where the link leads, when that is elsewhere. The
 * redirects are followed off the main thread and the target is kept in the store.
 */
public final class ActionLoader {

    private static final int MAX_REDIRECTS = 5;

    public interface Callback {
        void onLoaded(String target, int redirects);
    }

    private ActionLoader() {
    }

    public static void load(final TextView textView, ParsedResult parsedResult, final ResultStore resultStore,
                            final Activity activity, final Callback callback) {
        if (!(parsedResult instanceof URIParsedResult)) {
            return;
        }
        final String link = ((URIParsedResult) parsedResult).getURI();
        String kept = resultStore.getSupplement(link);
        if (kept != null) {
            show(textView, kept, activity);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String target = link;
                int redirects = 0;
                try {
                    while (redirects < MAX_REDIRECTS) {
                        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        int code = connection.getResponseCode();
                        String location = connection.getHeaderField("Location");
                        connection.disconnect();
                        if (code < 300 || code >= 400 || location == null) {
                            break;
                        }
                        target = new URL(new URL(target), location).toString();
                        redirects++;
                    }
                } catch (IOException e) {
                    // Where the link could not be followed further, the last target reached stays.
                }
                if (redirects == 0) {
                    return;
                }
                final String found = target;
                final int count = redirects;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultStore.putSupplement(link, found);
                        show(textView, found, activity);
                        callback.onLoaded(found, count);
                    }
                });
            }
        }).start();
    }

    private static void show(TextView textView, final String target, final Activity activity) {
        textView.setText(target);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ResultHandler.handleLaunchFailure(activity, intent, target);
                }
            }
        });
    }
}
