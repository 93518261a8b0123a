// Stand-in for TI's SmartConfig library (com.integrity_project.smartconfiglib), which no registry serves: told how a
// transmission ended.
package com.integrity_project.smartconfiglib;

public interface SmartConfigListener {
    enum SmtCfgEvent {
        FTC_SUCCESS,
        FTC_ERROR,
        FTC_TIMEOUT
    }

    void onSmartConfigEvent(SmtCfgEvent event, Exception e);
}
