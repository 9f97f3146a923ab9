package com.quavelia.maps

import com.quavelia.maps.net.QuaveLiaApi

/** Checks credentials against the backend; any failure is `false`. */
internal suspend fun checkLogin(username: String, password: String): Boolean =
    runCatching { QuaveLiaApi.login(username.trim(), password) }.getOrDefault(false)
