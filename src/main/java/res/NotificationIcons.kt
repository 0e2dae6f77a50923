package res

/** The small icon of the app's notifications. */
object NotificationIcons {
    val icon: Int = R.drawable.ic_notification
}
