/*
 * Handles four broadcast actions. Boot-completed and package-install both start the notification
 * service. A player-info request is answered with an update broadcast carrying whatever token, id,
 * nickname and device id are known locally, limited to holders of a permission. An incoming
 * player-info update fills in local values, mostly only where they are still missing. The request
 * branch builds exactly the update broadcast that the update branch reads, so the two are a
 * matched pair of sender and consumer.
 */
package com.telsatia.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;

/**
 * Stateless receiver: every call reads what it needs from the intent and from the application
 * object.
 */
public class YGBroadcastReceiver extends BroadcastReceiver {

    /**
     *
     * Inner implementation
     *
     */

    @Override
    public void onReceive(Context context, Intent intent) {

        // Calling equals on the constant strings means a null action matches no branch and the
        // call does nothing.
        String action_string = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action_string)) {
            Intent launcher_intent = new Intent(YGNotificationService.ACTION_LAUNCH);
            // Setting the package makes the intent explicit to this app, so only this app's
            // service can receive the launch action.
            launcher_intent.setPackage(context.getPackageName());
            context.startService(launcher_intent);
        }
        else if (Intent.ACTION_PACKAGE_INSTALL.equals(action_string)){

            Intent launcher_intent = new Intent(YGNotificationService.ACTION_LAUNCH);
            launcher_intent.setPackage(context.getPackageName());
            context.startService(launcher_intent);
        }
        else if (YGApplication.ACTION_REQUEST_PLAYER_INFO.equals(action_string)) {

            // The cast assumes the application context is a YGApplication; the two player-info
            // branches depend on it.
            YGApplication app = (YGApplication) context.getApplicationContext();
            Preferences pref = app.getPreferences();

            // Without preferences nothing is broadcast at all, not even an empty reply.
            if (pref != null) {
                Intent playerInfoIntent = new Intent(YGApplication.ACTION_UPDATE_PLAYER_INFO);
                String yoinkToken = pref.getYoinkToken();

                // Each extra is added only when a value exists, so a receiver sees a missing key
                // rather than a null.
                if (yoinkToken != null) {
                    playerInfoIntent.putExtra(YGApplication.INFO_YOINK_TOKEN, yoinkToken);
                }

                Player player = app.getPlayer();

                if (player != null) {
                    int yoinkId = player.getYoinkId();

                    // An id of 0 or less counts as unknown and is left out; the update branch uses
                    // 0 as its default for exactly this missing key.
                    if (yoinkId > 0) {
                        playerInfoIntent.putExtra(YGApplication.INFO_YOINK_ID, yoinkId);
                    }

                    String nickname = player.getNickname();

                    if (nickname != null && nickname.length() > 0) {
                        playerInfoIntent.putExtra(YGApplication.INFO_NICKNAME, nickname);
                    }
                }

                String deviceId = pref.getDeviceId();

                if (deviceId != null) {
                    playerInfoIntent.putExtra(YGApplication.INFO_DEVICE_ID, deviceId);
                }

                // The permission limits delivery to receivers holding it.
                app.sendBroadcast(playerInfoIntent, YGApplication.PERMISSION_PLAYER_INFO);
            }
        }
        else if (YGApplication.ACTION_UPDATE_PLAYER_INFO.equals(action_string)) {

            YGApplication app = (YGApplication) context.getApplicationContext();
            Preferences pref = app.getPreferences();

            if (pref != null) {
                String yoinkToken = pref.getYoinkToken();

                // A stored token is never replaced; only a missing one is adopted from the intent.
                if (yoinkToken == null) {
                    yoinkToken = intent.getStringExtra(YGApplication.INFO_YOINK_TOKEN);

                    if (yoinkToken != null) {
                        pref.setYoinkToken(yoinkToken);
                    }
                }

                Player player = app.getPlayer();

                if (player != null) {
                    boolean playerChanged = false;
                    // A missing extra defaults to 0, which falls through to recovering the id from
                    // the token.
                    int yoinkId = intent.getIntExtra(YGApplication.INFO_YOINK_ID, 0);

                    if (yoinkId > 0) {
                        player.setYoinkId(yoinkId);
                        playerChanged = true;
                    }
                    else if (yoinkToken != null) {

                        // The \Q...\E quoting makes '|' a literal separator. For the token
                        // "42|abc" the parts are ["42", "abc"] and the id becomes 42. A token
                        // without '|' yields one part and is skipped.
                        String splitToken[]= yoinkToken.split("\\Q|\\E");

                        if (splitToken.length > 1) {

                            try {
                                // A non-numeric first part makes parseInt throw; the catch below
                                // leaves the player's id unchanged.
                                int extractedYoinkId = Integer.parseInt(splitToken[0]);

                                if (extractedYoinkId > 0) {
                                    player.setYoinkId(extractedYoinkId);
                                    playerChanged = true;
                                }
                            }
                            catch (Exception e) {
                                /* Do nothing, simply skip this part */
                            }
                        }
                    }

                    // Unlike the id and token, any non-null nickname replaces the current one,
                    // even when the player already has one.
                    String nickname = intent.getStringExtra(YGApplication.INFO_NICKNAME);

                    if (nickname != null) {
                        player.setNickname(nickname);
                        playerChanged = true;
                    }

                    // The player is saved only when one of the steps above changed it.
                    if (playerChanged) {
                        pref.savePlayer(player);
                    }
                }

                // The device id follows the token's rule: it is set only while none is stored.
                if (pref.getDeviceId() == null) {
                    String deviceId = intent.getStringExtra(YGApplication.INFO_DEVICE_ID);

                    if (deviceId != null) {
                        pref.setDeviceId(deviceId);
                    }
                }
            }
        }
    }
}
