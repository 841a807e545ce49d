/*
 * Fetches invite JSON with the stored session and, if it holds a non-empty token, stores it, shows
 * it in the token label and shows a toast; otherwise it returns without any visible effect.
 */
package unnamed

import android.widget.TextView
import android.widget.Toast

import app.nullport.endpoint.MainActivity
import app.nullport.endpoint.R

public suspend fun MainActivity.fetchInviteToken(inviteSource: String) {
    // Without a stored session, no request is made.
    val session = authStore.session() ?: return
    val inviteJson = coordinatorClient.fetchJson(session, inviteSource)
    val token: String? = if (inviteJson != null) inviteJson.optString("token") else null

    // Covers both a null response and an empty or absent token.
    if (token == null || token.length == 0) {
        return
    }

    vpnHostToken = token
    val tokenLabel = findViewById<TextView>(R.id.vpn_host_token_text)
    tokenLabel.text = token

    Toast.makeText(this, "Generated Next Invite Token!", Toast.LENGTH_SHORT).show()
}
