package com.veltelix.iam_ok;

public final class CoinReason {
    public static final String DAILY_LOGIN = "daily_login";
    public static final String FALL_SAFE = "fall_safe";
    public static final String HZ_COMPLETED = "hz_completed";
    public static final CoinReason INSTANCE = new CoinReason();
    public static final String KH_TRIGGERED = "kh_triggered";
    public static final String KZ_BUTTON_IDLE = "kz_button_idle";
    public static final String KZ_CHECKIN = "kz_checkin";
    /**
     * The stored value is "streak_7_days", not the constant's name; compare against the constant.
     */
    public static final String STREAK_7 = "streak_7_days";
    public static final String TASK_MONTHLY = "task_monthly";
    public static final String TASK_YEARLY = "task_yearly";

    /**
     * The private constructor leaves INSTANCE as the only object.
     */
    private CoinReason() {
    }
}
