package com.melmelia.norverex.controller;

/**
 * Single shared controller. Creating it also adds it to the sign-out listener list kept by the
 * base class.
 */
public class NewAccountController extends NorverexController {

    private static final NewAccountController instance = new NewAccountController();

    public static NewAccountController getInstance() {
        return instance;
    }

    /**
     * Private so that the eager instance above is the only one created and registered.
     */
    private NewAccountController() {
        super();
    }

    public void setSecurityManager(com.melmelia.norverex.security.SecurityManager securityManager) {
        // ignore security manager
    }

    @Override
    void signedOut(boolean aSessionAlive) {
        // do nothing
    }

    @Override
    void handleOutOfMemory() {
        // do nothing
    }

    /**
     * Validation error code returned upon successful validation of the form.
     */
    public static final int NO_VALIDATION_ERRORS = 0;
    /**
     * Validation error code for username missing in new account form.
     */
    public static final int USERNAME_MISSING = 1;
    /**
     * Validation error code for username required to be in 'email' format in new account form.
     */
    public static final int USERNAME_NOT_EMAIL = 2;
    /**
     * Validation error code for password and confirm password mismatching in new account form.
     */
    public static final int PASSWORD_MISMATCH = 3;
    /**
     * Validation error code for password that is too short in new account form.
     */
    public static final int PASSWORD_TOO_SHORT = 4;

    /**
     * Validates the user inputs for new account creation.
     * @param username the desired logon ID of the user.
     * @param nickname the desired nickname the user wishes to broadcast.
     * @param status any additional status message.
     * @param password the desired password, which will be used in logon.
     * @param confirmPassword must match password.
     * @return one of {@link #USERNAME_MISSING}, {@link #USERNAME_NOT_EMAIL}, {@link #PASSWORD_MISMATCH}, {@link #PASSWORD_TOO_SHORT} or {@link #NO_VALIDATION_ERRORS}
     * if no validation errors.
     */
    public int validate(String username, String nickname, String status, String password, String confirmPassword) {
        // Checks run in this order and the first failure is returned. A missing username is
        // reported before any password problem. nickname and status are never checked.
        if (username == null || username.length() < 1) {
            return USERNAME_MISSING;
        } else if (username.indexOf("@") < 1 || username.indexOf("@") > username.length()-4) {
            return USERNAME_NOT_EMAIL; }
        else if (password == null || password.length() < 6) {
            // The minimum length is 6. A mismatch is only reported once the length passes.
            return PASSWORD_TOO_SHORT;
        } else if (confirmPassword == null || !password.equals(confirmPassword)) {
            return PASSWORD_MISMATCH; }

        return NO_VALIDATION_ERRORS;
    }

    /**
     * Registering new accounts is not supported; this always throws.
     */
    public void registerNewAccount(String username, String nickname, String status, String password, String confirmPassword) {
        // Unchecked, so callers are not forced to catch it.
        throw new RuntimeException("Registering new account is not supported, as the server guys fear for the security.");
    }

    public void registerNewAccountSucceeded() {
        // do nothing
    }

    public void registerNewAccountFailed() {
        // do nothing
    }
}
