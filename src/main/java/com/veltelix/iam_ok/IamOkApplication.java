package com.veltelix.iam_ok;

import android.app.Application;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import logging.LogHelper;

public final class IamOkApplication extends Application {
    /**
     * Created with the application and registered from onCreate.
     */
    private final ChargingReceiver chargingReceiver = new ChargingReceiver();

    /**
     * Any failure is logged and swallowed, so startup continues without the charging receiver.
     */
    private final void registerChargingReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
            intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
            // From API 33 onward the overload that takes a flags argument is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(this.chargingReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(this.chargingReceiver, intentFilter);
            }
            Log.d("IAM_OK_CHARGE", "Şarj alıcısı dinamik olarak kaydedildi");
        } catch (Exception e) {
            LogHelper.log("Şarj alıcısı kaydedilemedi: ", e.getMessage(), "IAM_OK_CHARGE");
        }
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        registerChargingReceiver();
    }
}
