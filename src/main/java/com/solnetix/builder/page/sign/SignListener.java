/*
 * Callbacks the sign-in fragments use to move the host to the next step.
 */
package com.solnetix.builder.page.sign;

public interface SignListener {
    void onEmailSubmitted(String email);
    void onProfileRequired(String userId, String email, String accessToken);
    void onSignCompleted();
}
