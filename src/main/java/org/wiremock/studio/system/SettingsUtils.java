package org.wiremock.studio.system;

import com.github.tomakehurst.wiremock.extension.Parameters;
import com.github.tomakehurst.wiremock.global.GlobalSettings;

public class SettingsUtils {

    /**
     * What the template sets wins and the rest of current stays; the extended maps merge key by
     * key, and either may be null.
     */
    public static GlobalSettings merge(GlobalSettings current, GlobalSettings template) {
        Parameters extended = current.getExtended();
        if (template.getExtended() != null) {
            extended = extended != null ? extended.merge(template.getExtended()) : template.getExtended();
        }
        return current.copy()
                .fixedDelay(template.getFixedDelay() != null ? template.getFixedDelay() : current.getFixedDelay())
                .delayDistribution(template.getDelayDistribution() != null ? template.getDelayDistribution() : current.getDelayDistribution())
                .extended(extended)
                .build();
    }
}
