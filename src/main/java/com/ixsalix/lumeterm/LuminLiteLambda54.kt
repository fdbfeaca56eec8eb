package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Takes one Credential per call. `$action` is a String captured once; the MutableState fields are
 * shared, so reads inside the call see their latest values.
 */
class LuminLiteLambda54(
  val `$store`: LocalStore,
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
) : Function1<Credential, Unit> {
  /**
   * Many neighbouring captures are MutableState<String?>, such as `$connecting`, `$connectErr` and
   * `$assign`. Keep this order identical to luminLiteLambda54's parameters.
   */
  override fun invoke(p1: Credential) = luminLiteLambda54(`$store`, `$ctx`, `$selectedId`, `$renameId`, `$groups`, `$scope`, `$_credentials_`, `$action`, `$addCredErr`, `$addCredential`, `$hosts`, `$connecting`, `$connectErr`, `$assign`, `$editCred`, `$delCredId`, `$dupName`, `$addHost`, `$hostDupName`, `$listToast`, p1)
}
