package com.ralvovo.dragon.cda;

/**
 * Operations a guide step fragment can call on the activity hosting the setup steps.
 */
interface GuideStepHost
{
    boolean isDeviceReachable();

    int getActivationType();

    String getCurrentSsid();

    String getDeviceAddress();

    void moveToNextStep();

    void setDeviceAddress(String address);

    void setNextEnabled(boolean enabled);

    void setSerialNumber(String serial_number);

    void setSsid(String ssid);

    void showSetupStep();

    void showTitleAndHint(int title_id, int hint_id);
}
