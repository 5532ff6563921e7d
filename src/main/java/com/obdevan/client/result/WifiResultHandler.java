package com.obdevan.client.result;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;

import com.google.zxing.client.result.WifiParsedResult;

/**
 * One button: connect to the network of the code. It holds a password, so it is sensitive.
 */
public class WifiResultHandler extends ResultHandler {

    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    public interface PermissionCallback {
        void denied();
    }

    public PermissionCallback permissionCallback;

    public WifiResultHandler(Activity activity, WifiParsedResult parsedResult) {
        super(activity, parsedResult);
    }

    @Override
    public boolean isSensitive() {
        return true;
    }

    @Override
    public int getButtonCount() {
        return 1;
    }

    @Override
    public int getButtonIcon(int index) {
        return android.R.drawable.ic_menu_add;
    }

    @Override
    public void handleButtonPress(int index) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionCallback.denied();
                return;
            }
        }
        WifiParsedResult wifi = (WifiParsedResult) getParsedResult();
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = '"' + wifi.getSsid() + '"';
        config.hiddenSSID = wifi.isHidden();
        String password = '"' + wifi.getPassword() + '"';
        if ("WPA".equals(wifi.getNetworkEncryption())) {
            config.preSharedKey = password;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            if ("WEP".equals(wifi.getNetworkEncryption())) {
                config.wepKeys[0] = password;
                config.wepTxKeyIndex = 0;
            }
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
    }
}
