// Stand-in for the Crashlytics kit: a plain kit object for Fabric.with; it reports nothing.
package com.crashlytics.android

class Crashlytics
