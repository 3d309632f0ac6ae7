/*
 * Holds an app's package name, application name and version code.
 */
package sdk.init

class AppInfo(val packageName: String, val applicationName: String, val versionCode: Long)
