/*
 * Holds the developer, application and handset IDs as plain fields with unchecked getters and
 * setters; until set, the int IDs read 0 and the handset ID reads null.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

class CredentialsManager
{

    /**
     * Developer ID.
     */
    private int mDeveloperId;

    /**
     * Application ID.
     */
    private int mApplicationId;

    /**
     * Handset ID.
     */
    private String mHandsetId;
    
    int getDeveloperId()
    {
        return mDeveloperId;
    }

    void setDeveloperId(int value)
    {
        mDeveloperId = value;
    }

    int getApplicationId()
    {
        return mApplicationId;
    }

    void setApplicationId(int value)
    {
        mApplicationId = value;
    }

    String getHandsetId()
    {
        return mHandsetId;
    }

    void setHandsetId(String value)
    {
        mHandsetId = value;
    }
}
