/*
 * Callbacks by which the controller hands actions and errors to the app: the HashMap forms carry
 * event-type actions keyed by event id, the four-argument forms carry action-type ones, and
 * onError reports failures.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * BeaconReceiverListener
 */
public interface BeaconReceiverListener {
    void onEnterAction(String eventID, HashMap params);
    void onEnterAction(String actionTitle, String actionDescription, Bitmap bitmap, Integer actionId);
    void onExitAction(String eventID, HashMap params);
    void onExitAction(String actionTitle, String actionDescription, Bitmap bitmap, Integer actionId);
    void onError(ErrorType errorType, String errorMessage);
}
