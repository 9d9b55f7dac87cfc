// Stand-in for the Tapsell VAST ad package, whose SDK no registry serves: like pJ, it registers nothing.
package com.valrinix.app

import com.facebook.react.ReactPackage
import ir.tapsell.plus.pJ

class TapsellVastPackage : ReactPackage by pJ()
