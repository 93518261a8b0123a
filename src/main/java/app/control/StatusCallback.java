/*
 * Receives connection results, password, access-code and verification acknowledgements,
 * authorization flags and error codes.
 */
package app.control;

public interface StatusCallback {
    void onConnectionResult(int code);

    void onChangePasswordAck(String status);

    void onAccessCodeAck(String status);

    void onForgotPasswordAck(String status);

    void onSetPassword(boolean enabled);

    void onVerified();

    void onAuthorization(boolean flag);

    void onErrorCode(int errorCode);
}
