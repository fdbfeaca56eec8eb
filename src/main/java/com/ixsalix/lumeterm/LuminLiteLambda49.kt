package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Carries two Connections: act is fixed when the object is built, while p1 arrives with each call.
 * act goes first and p1 last.
 */
class LuminLiteLambda49(
  val act: Connection,
  val `$ctx`: Context,
  val `$store`: LocalStore,
  val `$selectedId`: MutableState<String?>,
  val `$menuId`: MutableState<String?>,
  val `$scope`: CoroutineScope,
  val `$tooltipState`: MutableState<Boolean>,
  val `$action`: String,
  val `$delId`: MutableState<String?>,
  val `$renameId`: MutableState<String?>,
  val `$groups`: MutableState<List<ServerGroup>>,
  val `$_credentials_`: MutableState<List<Credential>>,
  val `$hostDupName`: MutableState<String?>,
  val `$hosts`: MutableState<List<Host>>,
  val `$connecting`: MutableState<String?>,
  val `$connectErr`: MutableState<String?>,
  val `$assign`: MutableState<String?>,
  val `$resetId`: MutableState<String?>,
  val `$hkRotatedId`: MutableState<String?>,
  val `$listToast`: MutableState<String?>,
  val `$connsRef`: MutableState<List<Connection>>,
  val `$addHost`: MutableState<Boolean>,
) : Function1<Connection, Unit> {
  /**
   * act and p1 share a type, so exchanging them still compiles. The callee would then act on the
   * wrong connection.
   */
  override fun invoke(p1: Connection) = luminLiteLambda49(act, `$ctx`, `$store`, `$selectedId`, `$menuId`, `$scope`, `$tooltipState`, `$action`, `$delId`, `$renameId`, `$groups`, `$_credentials_`, `$hostDupName`, `$hosts`, `$connecting`, `$connectErr`, `$assign`, `$resetId`, `$hkRotatedId`, `$listToast`, `$connsRef`, `$addHost`, p1)
}
