package com.telsatia.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;

public class YGBroadcastReceiver extends BroadcastReceiver {

    /**
     *
     * Inner implementation
     *
     */

    @Override
    public void onReceive(Context context, Intent intent) {

        String action_string = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action_string)) {
            Intent launcher_intent = new Intent("com.telsatia.lib.service.YGNotificationService.intent.action.Launch");
            launcher_intent.setPackage(context.getPackageName());
            context.startService(launcher_intent);
        }
        else if (Intent.ACTION_PACKAGE_INSTALL.equals(action_string)){

            Intent launcher_intent = new Intent("com.telsatia.lib.service.YGNotificationService.intent.action.Launch");
            launcher_intent.setPackage(context.getPackageName());
            context.startService(launcher_intent);
        }
        else if ("com.telsatia.lib.intent.action.REQUEST_PLAYER_INFO".equals(action_string)) {

            YGApplication app = (YGApplication) context.getApplicationContext();
            Preferences pref = app.getPreferences();

            if (pref != null) {
                Intent intnt = new Intent("com.telsatia.lib.intent.action.UPDATE_PLAYER_INFO");
                String yoinkToken = pref.getYoinkToken();

                if (yoinkToken != null) {
                    intnt.putExtra("YoinkToken", yoinkToken);
                }

                Player player = app.getPlayer();

                if (player != null) {
                    int yoinkId = player.getYoinkId();

                    if (yoinkId > 0) {
                        intnt.putExtra("YoinkId", yoinkId);
                    }

                    String nickname = player.getNickname();

                    if (nickname != null && nickname.length() > 0) {
                        intnt.putExtra("Nickname", nickname);
                    }
                }

                String deviceId = pref.getDeviceId();

                if (deviceId != null) {
                    intnt.putExtra("DeviceId", deviceId);
                }

                app.sendBroadcast(intnt, YGApplication.PERMISSION_PLAYER_INFO);
            }
        }
        else if ("com.telsatia.lib.intent.action.UPDATE_PLAYER_INFO".equals(action_string)) {

            YGApplication app = (YGApplication) context.getApplicationContext();
            Preferences pref = app.getPreferences();

            if (pref != null) {
                String yoinkToken = pref.getYoinkToken();

                if (yoinkToken == null) {
                    yoinkToken = intent.getStringExtra("YoinkToken");

                    if (yoinkToken != null) {
                        pref.setYoinkToken(yoinkToken);
                    }
                }

                Player player = app.getPlayer();

                if (player != null) {
                    boolean bchange = false;
                    int yoinkId = intent.getIntExtra("YoinkId", 0);

                    if (yoinkId > 0) {
                        player.setYoinkId(yoinkId);
                        bchange = true;
                    }
                    else if (yoinkToken != null) {

                        String splitToken[]= yoinkToken.split("\\Q|\\E");

                        if (splitToken.length > 1) {

                            try {
                                int extractedYoinkId = Integer.parseInt(splitToken[0]);

                                if (extractedYoinkId > 0) {
                                    player.setYoinkId(extractedYoinkId);
                                    bchange = true;
                                }
                            }
                            catch (Exception e) {
                                /* Do nothing, simply skip this part */
                            }
                        }
                    }

                    String nickname = intent.getStringExtra("Nickname");

                    if (nickname != null) {
                        player.setNickname(nickname);
                        bchange = true;
                    }

                    if (bchange) {
                        pref.savePlayer(player);
                    }
                }

                if (pref.getDeviceId() == null) {
                    String deviceId = intent.getStringExtra("DeviceId");

                    if (deviceId != null) {
                        pref.setDeviceId(deviceId);
                    }
                }
            }
        }
    }
}
