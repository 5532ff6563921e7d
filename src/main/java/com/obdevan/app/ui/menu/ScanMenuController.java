/*
 * Wires the scanner screen's two five-slot button bars, a main bar and a menu bar, to actions on
 * the host BarcodeCaptureActivity, and highlights one slot. setup must run first, because every
 * other method reads the views and arrays it fills. Scan shows the main bar and highlights main
 * slot 0, while settings and history show the menu bar and highlight menu slot 2 or 3. Torch marks
 * main slot 1 only while the torch is on. Highlighting resets a whole bar to the theme background,
 * then paints the chosen slot 100 ms later.
 */
package com.obdevan.app.ui.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;

import obdevan.barcode.qrcode.flashlight.scanner.R;
import com.obdevan.app.ui.BarcodeCaptureActivity;

/**
 * 管理主按钮栏和菜单按钮栏之间的切换以及按钮的高亮显示。
 */
public class ScanMenuController {
    /**
     * The two bars take turns: showMainView and showMenuView each make one of them visible and set
     * the other GONE.
     */
    public View mainView, menuView;
    /**
     * Slot meaning by index is 0 scan, 1 torch, 2 settings, 3 history and 4 share; in menuButtons,
     * slot 1 is a second scan button.
     */
    public View[] scanButtons;
    public View[] menuButtons;

    /**
     * Sends the share_message string as plain text, with the app name as the subject, through a
     * chooser that has no title.
     */
    public static void shareApp(Activity activity) {
        String shareMessage = activity.getResources().getString(R.string.share_message);
        String appName = activity.getResources().getString(R.string.app_name);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        activity.startActivity(Intent.createChooser(sendIntent, null));
    }

    /**
     * Finds both bars in the activity and fills all ten slots with click handlers. The scan,
     * torch, settings and history handlers cast the activity to BarcodeCaptureActivity, so the
     * host must be one. The return value is always null.
     */
    public ScanMenuPlaceholder setup(AppCompatActivity activity, int resMain, int resMenu) {


        mainView = activity.findViewById(resMain);
        menuView = activity.findViewById(resMenu);
        scanButtons = new View[5];  // 5 buttons
        menuButtons = new View[5];  // 5 buttons

        final AppCompatActivity _activity = activity;

        scanButtons[0] = mainView.findViewById(R.id.scan_clicked);
        scanButtons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BarcodeCaptureActivity) _activity).showScanner();
                resetAndHighlight(scanButtons, _activity, 0);
                showMainView(_activity);
            }
        });

        menuButtons[0] = menuView.findViewById(R.id.scan_clicked_1);
        menuButtons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((BarcodeCaptureActivity) _activity).showScanner();
                // Pressing scan in the menu bar still highlights the main bar's slot 0, since
                // showMainView then hides the menu bar.
                resetAndHighlight(scanButtons, _activity, 0);
                showMainView(_activity);
            }
        });

        menuButtons[1] = menuView.findViewById(R.id.scan_clicked_11);
        menuButtons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((BarcodeCaptureActivity) _activity).showScanner();
                resetAndHighlight(scanButtons, _activity, 0);
                showMainView(_activity);
            }
        });

        scanButtons[1] = mainView.findViewById(R.id.light_clicked);
        scanButtons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggleTorch reports the new torch state. Only this slot changes, so the scan
                // highlight stays as it was.
                boolean torchOn = ((BarcodeCaptureActivity) _activity).toggleTorch();
                if (torchOn) {
                    highlightButton(scanButtons, _activity, 1);
                } else {
                    // Turning the torch off restores the themed background, which removes the
                    // highlight color.
                    applyRipple(scanButtons[1], _activity);  // reset background
                }

            }
        });

        scanButtons[2] = mainView.findViewById(R.id.settings_clicked);
        scanButtons[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings and history switch to the menu bar and highlight the same index there,
                // so pressing main slot 2 lights menu slot 2.
                showMenuView(_activity);
                resetAndHighlight(menuButtons, _activity, 2);

                ((BarcodeCaptureActivity) _activity).showPrefsFragment();
            }
        });

        menuButtons[2] = menuView.findViewById(R.id.settings_clicked_1);
        menuButtons[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenuView(_activity);
                resetAndHighlight(menuButtons, _activity, 2);

                ((BarcodeCaptureActivity) _activity).showPrefsFragment();
            }
        });

        scanButtons[3] = mainView.findViewById(R.id.history_clicked);
        scanButtons[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenuView(_activity);
                resetAndHighlight(menuButtons, _activity, 3);

                ((BarcodeCaptureActivity) _activity).showHistory();

            }
        });

        menuButtons[3] = menuView.findViewById(R.id.history_clicked_1);
        menuButtons[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenuView(_activity);
                resetAndHighlight(menuButtons, _activity, 3);

                ((BarcodeCaptureActivity) _activity).showHistory();

            }
        });

        scanButtons[4] = mainView.findViewById(R.id.share_clicked);
        // findViewById on a view checks the view's own id first, so this listener lands on
        // scanButtons[4] itself.
        scanButtons[4].findViewById(R.id.share_clicked).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareApp(_activity);
            }
        });

        menuButtons[4] = menuView.findViewById(R.id.share_clicked_1);
        menuButtons[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareApp(_activity);
            }
        });


        return null;
    }


    /**
     * Resolves the theme's selectableItemBackground to a drawable resource and sets it, which
     * clears any highlight color. Below API 11 nothing changes.
     */
    public void applyRipple(View view, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TypedValue outValue = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            view.setBackgroundResource(outValue.resourceId);
        }
    }

    /**
     * Gives each view the same reset as applyRipple, so setup must have filled every slot
     * beforehand.
     */
    public void applyRipples(View[] views, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TypedValue outValue = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            for (View v : views)  // for each view
                v.setBackgroundResource(outValue.resourceId);
        }
    }

    /**
     * Paints buttons[mainID] with header_line1 after 100 ms, using a Handler on the calling
     * thread, so the caller needs a Looper, as the UI thread has. An index at or past the array
     * length is ignored.
     */
    public void highlightButton(final View[] buttons, final Activity activity, final int mainID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mainID >= buttons.length) return;   // out of range

            final View button = buttons[mainID];
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (button != null) {
                        button.setBackgroundColor(activity.getResources()
                                .getColor(R.color.header_line1));
                    }
                }
            }, 100);
        }
    }

    //重置和突出显示
    public void resetAndHighlight(View[] buttons, Activity activity, int mainID) {
        // The reset runs at once and the highlight follows 100 ms later, so right after one call
        // the chosen slot is the only one painted in that bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            applyRipples(buttons, activity);  // reset everything

            highlightButton(buttons, activity, mainID);
        }
    }


    // 显示主要按钮
    public void showMainView(Activity activity) {
        mainView.setVisibility(View.VISIBLE);
        menuView.setVisibility(View.GONE);
    }

    // 显示菜单按钮
    public void showMenuView(Activity activity) {
        mainView.setVisibility(View.GONE);
        menuView.setVisibility(View.VISIBLE);
    }

    /**
     * Highlights main slot 0 without changing which bar is visible; showScan also switches to the
     * main bar.
     */
    public void selectScan(AppCompatActivity _activity) {
        resetAndHighlight(scanButtons, _activity, 0);
    }

    public void showScan(AppCompatActivity _activity) {
        showMainView(_activity);
        resetAndHighlight(scanButtons, _activity, 0);
    }

    public void selectSettings(AppCompatActivity _activity) {
        showMenuView(_activity);
        resetAndHighlight(menuButtons, _activity, 2);
    }

    public void selectHistory(AppCompatActivity _activity) {
        showMenuView(_activity);
        resetAndHighlight(menuButtons, _activity, 3);
    }

    /**
     * Shows the menu bar with every slot reset and none of them highlighted.
     */
    public void selectShare(AppCompatActivity _activity) {
        showMenuView(_activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            applyRipples(menuButtons, _activity);
    }

}
