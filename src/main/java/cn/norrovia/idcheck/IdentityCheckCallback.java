/*
 * Contract through which an error message or a dismissal is reported back to the caller.
 */
package cn.norrovia.idcheck;

public interface IdentityCheckCallback {
    void onError(String msg);

    void onDismiss();
}
