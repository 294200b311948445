/*
 * Keeps one lazily created, process-wide holder for the identity the rules apply to; nothing shown
 * reads it back, it is only written.
 */
package cn.norrovia.idcheck;

/**
 * Holds the identity that the anti-addiction rules currently apply to.
 */
public class IdentityRecorder {
    private static IdentityRecorder instance;
    private IdentityCheck.IdentityInfo identityInfo;

    public static IdentityRecorder getInstance() {
        if (instance == null) {
            instance = new IdentityRecorder();
        }
        return instance;
    }

    public void setIdentityInfo(IdentityCheck.IdentityInfo identityInfo) {
        this.identityInfo = identityInfo;
    }
}
