/*
 * Operations a guide-step fragment calls on its host: supplying serial and router details,
 * starting activation or Wi-Fi setup, advancing the guide and showing the action button.
 */
package com.ralvovo.dragon.cda;

interface GuideStepHost
{
    boolean startActivation();

    int getActivationResultCode();

    String getDeviceSsid();

    String getRouterSsid();

    void moveToNextStep();

    void setRouterSsid(String ssid);

    void setRouterSecured(boolean secured);

    void setSerialNumber(String serial_number);

    void setRouterKey(String key);

    void startWifiSetup();

    void showActionButton(int textId, int visibility);
}
