package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Takes no arguments: every call uses the same captured connection. Acting on a different
 * Connection needs a new instance. The MutableState fields stay shared with their creator.
 */
class LuminLiteLambda57(
  val `$store`: LocalStore,
  val connection: Connection,
  val `$ctx`: Context,
  val `$selectedId`: MutableState<String?>,
  val `$renameId`: MutableState<String?>,
  val `$groups`: MutableState<List<ServerGroup>>,
  val `$scope`: CoroutineScope,
  val `$_credentials_`: MutableState<List<Credential>>,
  val `$action`: String,
  val `$addCredErr`: MutableState<String?>,
  val `$addCredential`: MutableState<Boolean>,
  val `$hosts`: MutableState<List<Host>>,
  val `$connecting`: MutableState<String?>,
  val `$connectErr`: MutableState<String?>,
  val `$assign`: MutableState<String?>,
  val `$editCred`: MutableState<Credential?>,
  val `$delCredId`: MutableState<String?>,
  val `$dupName`: MutableState<String?>,
  val `$addHost`: MutableState<Boolean>,
  val `$hostDupName`: MutableState<String?>,
  val `$listToast`: MutableState<String?>,
) : Function0<Unit> {
  /**
   * `$selectedId`, `$renameId` and `$delCredId` are all MutableState<String?>. An order mismatch
   * with luminLiteLambda57 would compile yet pass the wrong holder.
   */
  override fun invoke() = luminLiteLambda57(`$store`, connection, `$ctx`, `$selectedId`, `$renameId`, `$groups`, `$scope`, `$_credentials_`, `$action`, `$addCredErr`, `$addCredential`, `$hosts`, `$connecting`, `$connectErr`, `$assign`, `$editCred`, `$delCredId`, `$dupName`, `$addHost`, `$hostDupName`, `$listToast`)
}
