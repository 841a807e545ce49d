package unnamed

/** Declared by MainActivity; nothing in the app calls into it. */
class HostNotificationState
