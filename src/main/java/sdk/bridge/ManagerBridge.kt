package sdk.bridge

/** The web pay page's "SMSManager" and "PermissionManager" interfaces. */
class ManagerBridge
