/*
 * Lists the app's screens, from disclaimer and sign-in to trip summary.
 */
package com.quavelia.maps

enum class Phase { DISCLAIMER, LOGIN, HOME, PLAN, OVERVIEW, NAVIGATING, SUMMARY }
