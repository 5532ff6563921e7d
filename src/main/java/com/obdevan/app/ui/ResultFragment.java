/*
 * Shows one decoded barcode result. newInstance puts format, text, timestamp and a history flag
 * into the arguments and keeps the raw bytes and image on the instance; onCreateView rebuilds the
 * ScanResult from both and calls populateResult. populateResult asks ResultHandlerFactory for a
 * type-specific handler and attaches a Wi-Fi permission prompt when needed. showResult then fills
 * the layout, reveals one button slot per handler action, stores fresh scans and may copy the
 * text. The permission answer comes back through onRequestPermissionsResult, which either redraws
 * the result or closes the activity.
 */
package com.obdevan.app.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import obdevan.barcode.qrcode.flashlight.scanner.R;
import com.obdevan.client.clipboard.ClipboardUtil;
import com.obdevan.client.history.ResultStore;
import com.obdevan.client.result.ResultHandler;
import com.obdevan.client.result.ResultHandlerFactory;
import com.obdevan.client.result.ResultItemClickListener;
import com.obdevan.client.result.WifiResultHandler;
import com.obdevan.client.result.supplement.ActionLoader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.result.ParsedResultType;
import com.obdevan.core.ScanResult;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;

/**
 * 显示条码扫描结果的Fragment。这些结果是封装在 ScanResult对象中的，并且显示结果的方法是根据结果类型略有不同。此Fragment使用ResultHandler来执行由结果产生的动作。
 */

public class ResultFragment extends Fragment {

    private static final Collection<ResultMetadataType> metadataTypes
            = EnumSet.of(ResultMetadataType.ISSUE_NUMBER,
            ResultMetadataType.SUGGESTED_PRICE,
            ResultMetadataType.ERROR_CORRECTION_LEVEL,
            ResultMetadataType.POSSIBLE_COUNTRY);

    /**
     * Holds all the result widgets. It is looked up in onCreateView and must be set before
     * populateResult, because showResult reads every view through it.
     */
    View resultContainer;

    /**
     * Only whether this is null matters: a layout that has the layout_large view numbers row-two
     * buttons from 7 rather than 4.
     */
    View largeLayout;

    private FragmentCallbacks.ActivityResumeListener resumeListener;

    /**
     * Set by newInstance and not saved in the arguments; onCreateView joins it with the argument
     * values to rebuild the result.
     */
    byte[] rawBytes;

    /**
     * Like rawBytes, this lives only on the instance. When it is null, showResult falls back to a
     * placeholder icon.
     */
    Bitmap barcodeImage;


    ScanResult result;

    /**
     * Read from the arguments in onCreateView. When true, the timestamp is kept, nothing is added
     * to the store, and a missing image hides the image view.
     */
    boolean fromHistory;

    /**
     * Stays null when opening fails in onCreate, and every use in showResult checks for that.
     */
    private ResultStore resultStore;

    /**
     * Returns null when result is null. Only format, text, timestamp and the history flag go into
     * the arguments; raw bytes and the image are set directly on the instance's fields.
     */
    public static ResultFragment newInstance(ScanResult result, Bitmap barcodeImage,
                                             boolean fromHistory) {
        ResultFragment resultFragment = null;
        if (result != null) {
            resultFragment = new ResultFragment();
            Bundle args = new Bundle();
            resultFragment.rawBytes = result.getRawBytes();
            resultFragment.barcodeImage = barcodeImage;
            // The format enum goes in as a Serializable, and onCreateView casts it back to
            // BarcodeFormat under the same key.
            args.putSerializable("resultFormat", result.getFormat());
            args.putString("resultText", result.getText());
            args.putLong("resultTimestamp", result.getTimestamp());
            args.putBoolean("fromhistory", fromHistory);
            resultFragment.setArguments(args);
        }

        return resultFragment;
    }


    /**
     * Method to find a hidden view in grid of row to
     * show it
     */
    public View findHiddenChild(ViewGroup row1, ViewGroup row2) {

        // Column count per row, used for the ids set below. With 4 columns the third child of row2
        // gets id 4 + 2 = 6; with 7 columns it gets 9.
        int columns = (largeLayout != null ) ? 7 : 4;

        // Row1 is searched first, so the top row fills before any row2 slot. Each call reveals
        // exactly one slot, or returns null once no child in either row is invisible.
        for (int i = 0; i < row1.getChildCount(); i++) {
            View child = row1.getChildAt(i);
            if (child != null) {
                if (child.getVisibility() == View.INVISIBLE) {
                    child.setVisibility(View.VISIBLE);
                    child.setId(i);
                    return child;
                }
            }
        }

        for (int i = 0; i < row2.getChildCount(); i++) {
            View child = row2.getChildAt(i);
            if (child != null) {
                if (child.getVisibility() == View.INVISIBLE) {
                    // Row2 itself may be GONE after hideRows, so it is made visible together with
                    // the child being revealed.
                    row2.setVisibility(View.VISIBLE);
                    child.setVisibility(View.VISIBLE);
                    child.setId(columns + i);
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Reads the fields set in onCreateView, so it runs only after them. It also runs again from
     * onRequestPermissionsResult, which builds a fresh handler and redraws everything, including
     * the store add for results not from history.
     */
    public void populateResult() {
        final ScanResult result = getResult();
        Bitmap barcodeImage = getBarcodeImage();

        // A fresh scan gets the current time, replacing the timestamp carried in the arguments; a
        // history entry keeps its stored time.
        if (!fromHistory) {
            if (getActivity() != null) {
                result.setTimestamp(System.currentTimeMillis());
            }
        }

        // The handler decides the type, the display text, the buttons and their actions for
        // everything shown below.
        final ResultHandler resultHandler = ResultHandlerFactory.create(getActivity(), result);

        if (resultHandler.getType() == ParsedResultType.WIFI) {
            WifiResultHandler wifiResultHandler = (WifiResultHandler) resultHandler;

            // Installed before showResult, so it is in place before any of the handler's buttons
            // can be pressed.
            wifiResultHandler.permissionCallback = new WifiResultHandler.PermissionCallback() {
                @Override
                public void denied() {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // The fragment asks, so the answer reaches its own
                                // onRequestPermissionsResult, which checks request code 3. Below
                                // API 23 the permissions come with the install.
                                requestPermissions(WifiResultHandler.PERMISSIONS, 3);
                            }
                        }
                    };

                    // The Snackbar is anchored on the host's top layout, which requires the host
                    // to be a BarcodeCaptureActivity. LENGTH_INDEFINITE keeps it shown until it is
                    // dismissed or its OK action is pressed.
                    View cl = ((BarcodeCaptureActivity) getActivity())
                            .getTopLayout();
                    Snackbar snackbar = Snackbar
                            .make(cl, R.string.wifi_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, listener);

                    snackbar.show();
                }
            };
        }
        showResult(result, resultHandler, barcodeImage);
    }


    /**
     * Fills every widget from the handler and the result. It assumes resultContainer is set and
     * that the layout contains every id looked up here.
     */
    void showResult(final ScanResult result, final ResultHandler resultHandler,
                    Bitmap barcodeImage) {
        resultContainer.setVisibility(View.VISIBLE);
        ImageView barcodeImageView =
                resultContainer.findViewById(R.id.barcode_image_view);
        // With no image, a placeholder icon is set; for history entries the whole image view is
        // then hidden instead.
        if (barcodeImage == null) {
            barcodeImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.no_codepreview_icon));
            if (fromHistory) {
                barcodeImageView.setVisibility(View.GONE);
            }
        } else {
            barcodeImageView.setImageBitmap(barcodeImage);
        }

        // Only fresh scans are written to the store, so reopening a history entry does not add it
        // again here.
        if (!fromHistory && resultStore != null) {
            resultStore.addItem(result, resultHandler);
        }

        TextView formatTextView = resultContainer.findViewById(R.id.format_text_view);
        formatTextView.setText(result.getFormat().toString() + ", ");

        TextView typeTextView = resultContainer.findViewById(R.id.type_text_view);
        typeTextView.setText(resultHandler.getType().toString() + ", ");

        ImageView historyIcon = resultContainer.findViewById(R.id.history_type_icon);
        historyIcon.setImageResource(resultHandler.getTypeIcon());
        TextView historyTypeTextView = resultContainer.findViewById(R.id.history_type_text_view);
        historyTypeTextView.setText(resultHandler.getTypeName());

        // Medium-length date and short time, formatted in the device's default locale.
        DateFormat formatter = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT);
        TextView timeTextView = resultContainer.findViewById(R.id.time_text_view);
        timeTextView.setText(formatter.format(new Date(result.getTimestamp())));

        TextView metaTextView = resultContainer.findViewById(R.id.meta_text_view);
        View metaTextViewLabel = resultContainer.findViewById(R.id.meta_text_view_label);
        // Both metadata views are hidden here, and nothing in this method fills them.
        metaTextView.setVisibility(View.GONE);
        metaTextViewLabel.setVisibility(View.GONE);

        TextView contentsTextView =
                resultContainer.findViewById(R.id.contents_text_view);
        CharSequence displayContents = resultHandler.getDisplayContents();

        // Only URI results get the underline and the tap-to-open listener; every other type shows
        // plain text.
        if (resultHandler.getType() == ParsedResultType.URI) {
            linkify(displayContents, contentsTextView);
        } else {
            contentsTextView.setText(displayContents);
        }

        // The size starts at 32sp and drops 1sp per 4 characters, but never below 20sp. For
        // example, 20 characters give 32 - 5 = 27sp, 48 give 20sp, and anything longer stays at
        // 20sp.
        contentsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(20, 32 - displayContents.length() / 4));

        TextView supplementTextView = resultContainer.findViewById(
                R.id.contents_supplement_text_view);
        // Cleared so that text or a listener left from an earlier populateResult call on this view
        // does not linger before ActionLoader fills it.
        supplementTextView.setText("");
        supplementTextView.setOnClickListener(null);

        ViewGroup resultButtonView = resultContainer.findViewById(R.id.result_button_view);
        ViewGroup row1 = resultContainer.findViewById(R.id.row1);
        ViewGroup row2 = resultContainer.findViewById(R.id.row2);

        resultButtonView.requestFocus();

        // Every slot is reset to INVISIBLE first, so findHiddenChild can then reveal exactly as
        // many slots as the handler has buttons.
        hideRows(row1, row2);

        // Button x goes to the x-th slot revealed. If the handler has more buttons than the two
        // rows hold, the extra ones get no slot, because findHiddenChild returns null.
        for (int x = 0; x < resultHandler.getButtonCount(); x++) {
            View row = findHiddenChild(row1, row2);

            if (row != null) {
                // The listener carries index x, so a tap on this slot runs the handler's action
                // number x.
                row.setOnClickListener(new ResultItemClickListener(resultHandler, x));

                ImageView view = row.findViewById(R.id.icon);
                int icon = resultHandler.getButtonIcon(x);

                view.setImageResource(icon);

            }
        }
        // ActionLoader runs only on API 15 and above, with an open store; its callback does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && resultStore != null) {
            ActionLoader.load(supplementTextView, resultHandler.getParsedResult(), resultStore,
                    getActivity(), new ActionLoader.Callback() {
                        @Override
                        public void onLoaded(String target, int redirects) {

                        }
                    });
        }


        // Sensitive results are never copied. Otherwise copying follows the preference, which
        // counts as on when it has never been set.
        if (!resultHandler.isSensitive() && PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("g_preferences_copy_to_clipboard", true)) {
            ClipboardUtil.copy(displayContents, getActivity());
            Toast.makeText(getActivity(),"Copied to clipboard!",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Underlines the whole text and makes the view open it as a URI. If building the span throws,
     * the plain text is shown instead, and the click listener is still attached.
     */
    void linkify(CharSequence signedText, TextView textView) {
        try {
            SpannableString ss = new SpannableString(signedText);
            UnderlineSpan underlineSpan = new UnderlineSpan();
            ss.setSpan(underlineSpan, 0, ss.length(), 0);
            textView.setText(ss);
        } catch (Exception ex) {
            textView.setText(signedText);
        }

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is parsed as it stands, so a tap hands exactly the displayed string to
                // whichever app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(signedText.toString()));
                try {
                    // This flag lets the opened activity be cleared from this task when the task
                    // is reset from the launcher.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    getActivity().startActivity(intent);
                } catch (SecurityException | ActivityNotFoundException ignored) {
                    ResultHandler.handleLaunchFailure(getActivity(), intent, signedText.toString());
                }
            }
        });
    }


    public ScanResult getResult() {
        return result;
    }

    /**
     * Row1 children become INVISIBLE and keep their space. Row2 is set GONE only when it has at
     * least one child, because that call sits inside its loop.
     */
    public void hideRows(ViewGroup row1, ViewGroup row2) {
        // hiding buttons
        for (int i = 0; i < row1.getChildCount(); i++) {
            View child = row1.getChildAt(i);
            if (child != null) {
                child.setVisibility(View.INVISIBLE);
            }
        }

        for (int i = 0; i < row2.getChildCount(); i++) {
            row2.setVisibility(View.GONE);

            View child = row2.getChildAt(i);
            if (child != null) {
                child.setVisibility(View.INVISIBLE);
            }
        }
    }

    public Bitmap getBarcodeImage() {
        return barcodeImage;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host implements ActivityResumeListener; otherwise
        // onResume sends nothing.
        if (context instanceof FragmentCallbacks.ActivityResumeListener) {
            resumeListener = (FragmentCallbacks.ActivityResumeListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while opening the store is swallowed so the fragment still gets created; the
        // result is then shown without being stored or looked up there.
        try {
            resultStore = new ResultStore(getActivity());
            resultStore.initialize();
        } catch (Exception ex) {
            resultStore = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the arguments written by newInstance, and the keys read here must match the
        // ones written there.
        Bundle args = getArguments();

        BarcodeFormat resultFormat = (BarcodeFormat) args.getSerializable("resultFormat");
        String resultText = args.getString("resultText");
        // Rebuilds the result from the argument text and format plus the rawBytes field. The
        // timestamp is then restored, and populateResult may replace it.
        result = new ScanResult(resultText, rawBytes, resultFormat);
        result.setTimestamp(args.getLong("resultTimestamp"));

        fromHistory = args.getBoolean("fromhistory");

        View root = inflater.inflate(R.layout.fragment_result, container, false);
        resultContainer = root.findViewById(R.id.result_container);
        largeLayout = root.findViewById(R.id.layout_large);

        // Runs after both views are found, because showResult reads through resultContainer.
        populateResult();

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a host it has left.
        resumeListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Code 3 matches the request made from the Wi-Fi Snackbar action; any other code goes to
        // the default handling.
        if (requestCode == 3) {
            // An empty array, as when the request is interrupted, counts as a denial, and so does
            // a refusal of the first permission; only grantResults[0] is checked. A grant redraws
            // the result with a new handler.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Permission not granted:
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Pressing OK on the denial dialog closes the whole host activity, not
                        // just this fragment.
                        getActivity().finish();
                    }
                };
                new AlertDialog.Builder(getActivity())
                        .setTitle("Wifi")
                        .setMessage(R.string.wifi_permission_denied)
                        .setPositiveButton(R.string.ok, listener)
                        .show();
            } else {
                // Permission granted:
                populateResult();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumeListener != null) {
            // Sends true and 3 to the host on each resume, as long as a listener is attached.
            resumeListener.onFragmentResume(true, 3);
        }

    }
}
