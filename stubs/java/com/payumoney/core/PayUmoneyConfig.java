package com.payumoney.core;

/**
 * Stand-in for the payment-gateway SDK's screen settings (billing SDK not available here): keeps
 * the settings OrderConfirmationActivity gives it; the stand-in flow shows no screen.
 */
public final class PayUmoneyConfig {

    private static final PayUmoneyConfig INSTANCE = new PayUmoneyConfig();

    private String doneButtonText;

    private String payUmoneyActivityTitle;

    private boolean exitConfirmationDisabled;

    private PayUmoneyConfig() {
    }

    public static PayUmoneyConfig getInstance() {
        return INSTANCE;
    }

    public void setDoneButtonText(String text) {
        doneButtonText = text;
    }

    public void setPayUmoneyActivityTitle(String title) {
        payUmoneyActivityTitle = title;
    }

    public void disableExitConfirmation(boolean disable) {
        exitConfirmationDisabled = disable;
    }
}
