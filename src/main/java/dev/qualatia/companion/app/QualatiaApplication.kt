/*
 * Application class that adds no behaviour to the platform default.
 */
package dev.qualatia.companion.app

import android.app.Application

class QualatiaApplication : Application()
