package com.bririlin.appstudio.util.subscription;

/**
 * A subscription service the reader signs in to (the standard subscription API or Dovetail).
 * Results come back as events: ACTION_LOGIN_SUCCESS or SUBSCRIPTION_LOGIN_FAILURE.
 */
public interface SubscriptionInterface {

    /**
     * Returns no result; success or failure arrives later as ACTION_LOGIN_SUCCESS or
     * SUBSCRIPTION_LOGIN_FAILURE.
     */
    void handleSignInAction(String email, String password);

    void handleForgotPasswordAction();

    void handleRegisterAction();

    /** Asks the service which of the current issues the signed-in reader may read. */
    void handleLatestIssuesAvailability();
}
