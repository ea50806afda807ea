/*
 * Builds the self-managed Telecom connections the app asks for. It reads the conversation id,
 * caller name and mode from the request extras, with fallbacks, and registers each new
 * PearlConnection with PearlTelecom before setting it ringing or dialing. For incoming calls it
 * first checks PearlTelecom.answered: an earlier decline gives a canceled connection, and an
 * earlier answer makes the new connection go active at once. When Telecom refuses an incoming
 * connection, the same answer state decides whether CallAudio is told, nothing happens, or the
 * call rings another way.
 */
package app.zenberex.shell

import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle

/**
 * Creates the [PearlConnection] for the app's own incoming and outgoing calls.
 */
class PearlConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        account: PhoneAccountHandle?,
        request: ConnectionRequest,
    ): Connection {
        val extras = request.extras ?: Bundle()
        val id = extras.getString("conversationId") ?: ""
        val name = extras.getString("fromName") ?: getString(R.string.app_name)
        val mode = extras.getString("mode") ?: "voice"
        // The page already declined this call: cancel at once.
        val already = PearlTelecom.answered(id)
        // answered yields true for answered, false for declined and null for undecided, so only a
        // decline cancels here.
        if (already == false) return Connection.createCanceledConnection()
        return PearlConnection(applicationContext, id, name, mode).also {
            PearlTelecom.put(it); it.setRinging()
            // The page already answered: make the call active right away.
            if (already == true) it.answerHere()
        }
    }

    override fun onCreateIncomingConnectionFailed(
        account: PhoneAccountHandle?,
        request: ConnectionRequest,
    ) {
        val extras = request.extras ?: return
        val id = extras.getString("conversationId") ?: return
        when (PearlTelecom.answered(id)) {
            true -> CallAudio.telecomRefused(id)
            false -> {}
            // Not yet answered or declined: let the registered handler react, or ring without Telecom.
            null -> {
                val refused = PearlTelecom.refused(id)
                if (refused != null) refused() else MessageService.ring(this, id,
                    extras.getString("fromName") ?: getString(R.string.app_name),
                    extras.getString("mode") ?: "voice")
            }
        }
    }

    override fun onCreateOutgoingConnection(
        account: PhoneAccountHandle?,
        request: ConnectionRequest,
    ): Connection {
        val extras = request.extras ?: Bundle()
        // Without a conversationId extra, the id falls back to the scheme-specific part of the
        // request address, then to an empty string.
        val id = extras.getString("conversationId")
            ?: request.address?.schemeSpecificPart ?: ""
        val name = extras.getString("fromName") ?: getString(R.string.app_name)
        val mode = extras.getString("mode") ?: "voice"
        return PearlConnection(applicationContext, id, name, mode).also {
            PearlTelecom.put(it); it.setDialing()
        }
    }

    override fun onCreateOutgoingConnectionFailed(
        account: PhoneAccountHandle?,
        request: ConnectionRequest,
    ) {}
}
