/*
 * Holds lookup arrays indexed by enum ordinal that give each constant a fixed case number starting
 * at 1. A switch can branch on that number whatever order the enum declares its constants in. Each
 * array is sized by values().length, so constants not assigned here keep 0 and fall through to a
 * switch's default branch.
 */
package com.sollazo.assistivetouch.utils;

import com.google.ads.consent.ConsentStatus;

// Ordinal lookup tables used by switches over ConsentStatus and AdManager.AdType
public final class ConsentStatusSwitchMap {

    /**
     * Indexed by ConsentStatus ordinal: PERSONALIZED maps to 1, NON_PERSONALIZED to 2 and UNKNOWN
     * to 3.
     */
    public static final int[] $SwitchMap$com$google$ads$consent$ConsentStatus = new int[ConsentStatus.values().length];
    public static final int[] $SwitchMap$com$sollazo$assistivetouch$utils$AdManager$AdType;
    public static final int[] $SwitchMap$com$google$ads$consent$ConsentStatus$;

    static {
        ConsentStatus status = ConsentStatus.PERSONALIZED;
        $SwitchMap$com$google$ads$consent$ConsentStatus[status.ordinal()] = 1;
        ConsentStatus status1 = ConsentStatus.NON_PERSONALIZED;
        $SwitchMap$com$google$ads$consent$ConsentStatus[status1.ordinal()] = 2;
        ConsentStatus status2 = ConsentStatus.UNKNOWN;
        $SwitchMap$com$google$ads$consent$ConsentStatus[status2.ordinal()] = 3;
        // AdType table: INTERSTITIAL maps to 1 and NATIVE_BANNER_ADS to 2. Any other AdType
        // constant stays 0.
        $SwitchMap$com$sollazo$assistivetouch$utils$AdManager$AdType = new int[AdManager.AdType.values().length];
        $SwitchMap$com$sollazo$assistivetouch$utils$AdManager$AdType[AdManager.AdType.INTERSTITIAL.ordinal()] = 1;
        $SwitchMap$com$sollazo$assistivetouch$utils$AdManager$AdType[AdManager.AdType.NATIVE_BANNER_ADS.ordinal()] = 2;
        // A second ConsentStatus table filled with the same three values, reusing the enum
        // constants captured above.
        $SwitchMap$com$google$ads$consent$ConsentStatus$ = new int[ConsentStatus.values().length];
        $SwitchMap$com$google$ads$consent$ConsentStatus$[status.ordinal()] = 1;
        $SwitchMap$com$google$ads$consent$ConsentStatus$[status1.ordinal()] = 2;
        $SwitchMap$com$google$ads$consent$ConsentStatus$[status2.ordinal()] = 3;
    }
}
