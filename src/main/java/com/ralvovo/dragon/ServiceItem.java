/*
 * Lists the service and integration items as enum constants with no data or behaviour.
 */
package com.ralvovo.dragon;

public enum ServiceItem {
    DROPBOX,  // 0
    GOOGLE_ASSISTANT,  // 1
    AMAZON_ECHO,  // 2
    NETWORK_LOG,  // 3
    INTEGRATION_3RD_PARTY_DEVICE,  // 4
    INTEGRATION_ITEM_HONEYWELL,  // 5
    INTEGRATION_ITEM_LOCKSTATE,  // 6
    FAQ,  // 7
    CONTACT_US,  // 8
    CALL_CENTER_SERVICE,  // 9
    /**
     * Ordinals continue from 10 here, ending with COMGO at 15.
     */
    HOME_PAGE_DEMO_TILE,
    OPU_DETAIL_PAGE_SERVICE_PLAN_DETAIL,
    IPCAM_DETAIL_PAGE_CONSTANT_CLOUD_RECORDING,
    EVENT_NOTIFY_EMAIL_UPGRADE_SERVICE,
    VOICE_CONTROL,
    COMGO
}
