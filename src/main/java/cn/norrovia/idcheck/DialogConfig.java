/*
 * Carries the settings a game hands to init before the check starts: the check mode, the age gate,
 * how often a pending check is polled, which dialogs show and what they say, the extra days minors
 * may play, and the official service's credentials. It is plain mutable state with no checks of
 * its own. The tests show init doing the validation: it rejects a missing OfficialAuthConfig or
 * any empty credential, and it rewrites an unknown check mode to 3 in this same object.
 */
package cn.norrovia.idcheck;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The game's settings for the identity check, handed to IdentityCheck.init.
 */
public class DialogConfig {
    // 0 closes the check, 2 checks only the number's format, 1 and 3 ask the real-name server
    private int checkMode = 3;
    // 8, 12 or 16; any other value means no age gate
    private int ageLevel;
    // milliseconds between queries of a pending check
    private int queryInterval;
    /**
     * When true, PlayerTest shows init opening the input dialog prefilled with the stored
     * identity, instead of letting a returning player straight in.
     */
    private boolean forceShowCheckDialog;
    private boolean allowAuthenticating;
    // days on which minors may play, besides the server's holidays
    private List<Calendar> specialDates = new ArrayList<Calendar>();
    // Calendar.DAY_OF_WEEK values on which minors may play
    private List<Integer> specialWeekdays = new ArrayList<Integer>();
    /**
     * When true, the minor's remaining-time notice is followed by two newlines and the spending
     * notice for eight- to fifteen-year-olds.
     */
    private boolean showChargeNotice;
    /**
     * When true, the input dialog's view that explains why the ID is collected is set to GONE.
     */
    private boolean reasonHidden;
    // above 1, closing the input dialog quits the app
    private int retryCount;
    /**
     * Null until set, and init refuses a null value, so a bare new DialogConfig() never gets past
     * init.
     */
    private OfficialAuthConfig officialAuthConfig;

    public int getCheckMode() {
        return checkMode;
    }

    public void setCheckMode(int checkMode) {
        this.checkMode = checkMode;
    }

    public int getAgeLevel() {
        return ageLevel;
    }

    public void setAgeLevel(int ageLevel) {
        this.ageLevel = ageLevel;
    }

    public int getQueryInterval() {
        return queryInterval;
    }

    public void setQueryInterval(int queryInterval) {
        this.queryInterval = queryInterval;
    }

    public boolean isForceShowCheckDialog() {
        return forceShowCheckDialog;
    }

    public void setForceShowCheckDialog(boolean forceShowCheckDialog) {
        this.forceShowCheckDialog = forceShowCheckDialog;
    }

    public boolean isAllowAuthenticating() {
        return allowAuthenticating;
    }

    public void setAllowAuthenticating(boolean allowAuthenticating) {
        this.allowAuthenticating = allowAuthenticating;
    }

    /**
     * Returns the live list, so a caller can add dates in place without calling the setter.
     */
    public List<Calendar> getSpecialDates() {
        return specialDates;
    }

    public void setSpecialDates(List<Calendar> specialDates) {
        this.specialDates = specialDates;
    }

    public List<Integer> getSpecialWeekdays() {
        return specialWeekdays;
    }

    public void setSpecialWeekdays(List<Integer> specialWeekdays) {
        this.specialWeekdays = specialWeekdays;
    }

    public boolean isShowChargeNotice() {
        return showChargeNotice;
    }

    public void setShowChargeNotice(boolean showChargeNotice) {
        this.showChargeNotice = showChargeNotice;
    }

    public boolean isReasonHidden() {
        return reasonHidden;
    }

    public void setReasonHidden(boolean reasonHidden) {
        this.reasonHidden = reasonHidden;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public OfficialAuthConfig getOfficialAuthConfig() {
        return officialAuthConfig;
    }

    public void setOfficialAuthConfig(OfficialAuthConfig officialAuthConfig) {
        this.officialAuthConfig = officialAuthConfig;
    }

    /**
     * The official real-name service's app id, channel (biz) id and secret key.
     */
    public static class OfficialAuthConfig {
        private final String appId;
        private final String channelId;
        private final String secretKey;

        /**
         * The values are fixed once built; init refuses the whole config if any of the three is
         * empty.
         */
        public OfficialAuthConfig(String appId, String channelId, String secretKey) {
            this.appId = appId;
            this.channelId = channelId;
            this.secretKey = secretKey;
        }

        public String getAppId() {
            return appId;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getSecretKey() {
            return secretKey;
        }
    }
}
