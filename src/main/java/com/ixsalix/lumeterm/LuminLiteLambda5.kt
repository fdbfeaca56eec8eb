package com.ixsalix.lumeterm

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Passes the incoming Uri, last and unchanged, to luminLiteLambda5. `$port` and `$startErr` are
 * shared holders, so values set during the call reach the caller.
 */
class LuminLiteLambda5(
  val `$ctx`: Context,
  val `$store`: LocalStore,
  val `$hosts`: MutableState<List<Host>>,
  val `$_credentials_`: MutableState<List<Credential>>,
  val `$snippets`: MutableState<List<Snippet>>,
  val `$portForwards`: MutableState<List<PortFwd>>,
  val `$connections`: MutableState<List<Connection>>,
  val `$creds`: MutableState<Credentials?>,
  val `$settings`: MutableState<LocalSettings?>,
  val `$rules`: MutableState<List<ProxyRuleRow>?>,
  val `$port`: MutableState<Int>,
  val `$startErr`: MutableState<String?>,
) : Function1<Uri, Unit> {
  override fun invoke(p1: Uri) = luminLiteLambda5(`$ctx`, `$store`, `$hosts`, `$_credentials_`, `$snippets`, `$portForwards`, `$connections`, `$creds`, `$settings`, `$rules`, `$port`, `$startErr`, p1)
}
