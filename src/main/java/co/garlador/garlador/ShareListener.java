package co.garlador.garlador;

/**
 * Share events: the target the user chose (SharingManager), and what the server reports back
 * (the opened-share notifications and this user's referral code).
 */
interface ShareListener {
    /**
     * Every method has an empty default, so implementers override only the events they handle.
     */
    default void onShareChannelSelected(String packageName, String activityName) {
    }

    default void onSentShareOpened(SentShareOpenedEvent event) {
    }

    default void onReceivedShareOpened(ReceivedShareOpenedEvent event) {
    }

    default void onReferralCode(String userId) {
    }
}
