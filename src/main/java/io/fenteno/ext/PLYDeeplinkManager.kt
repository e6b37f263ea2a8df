package io.fenteno.ext

import android.net.Uri

internal object PLYDeeplinkManager {

    /** True when [uri] is a Fenteno deeplink; it opens once [Fenteno.readyToOpenDeeplink] is set and the SDK is initialised. */
    fun handle(uri: Uri): Boolean = TODO("Part E: recognise a Fenteno deeplink and keep it until it can be opened")

    fun openDeepLinks(): Unit = TODO("Part E: open the pending deeplinks")
}
