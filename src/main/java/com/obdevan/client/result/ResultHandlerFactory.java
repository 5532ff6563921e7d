package com.obdevan.client.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.WifiParsedResult;
import com.obdevan.core.ScanResult;

public final class ResultHandlerFactory {

    private ResultHandlerFactory() {
    }

    public static ResultHandler create(Activity activity, ScanResult result) {
        ParsedResult parsedResult = ResultParser.parseResult(
                new Result(result.getText(), result.getRawBytes(), null, result.getFormat()));
        if (parsedResult.getType() == ParsedResultType.WIFI) {
            return new WifiResultHandler(activity, (WifiParsedResult) parsedResult);
        }
        return new ResultHandler(activity, parsedResult);
    }
}
