package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Takes no arguments: every call works on the credential fixed at construction. `$action` is also
 * fixed, while the MutableState captures remain shared and reflect later writes.
 */
class LuminLiteLambda59(
  val `$store`: LocalStore,
  val credential: Credential,
  val `$ctx`: Context,
  val `$creds`: MutableState<Credentials?>,
  val `$selectedId`: MutableState<String?>,
  val `$menuId`: MutableState<String?>,
  val `$renameId`: MutableState<String?>,
  val `$scope`: CoroutineScope,
  val `$tooltipState`: MutableState<Boolean>,
  val `$action`: String,
  val `$delCredId`: MutableState<String?>,
  val `$dupCred`: MutableState<String?>,
  val `$groups`: MutableState<List<ServerGroup>>,
  val `$_credentials_`: MutableState<List<Credential>>,
  val `$addCredErr`: MutableState<String?>,
  val `$addCredential`: MutableState<Boolean>,
  val `$hosts`: MutableState<List<Host>>,
  val `$connecting`: MutableState<String?>,
  val `$connectErr`: MutableState<String?>,
  val `$assign`: MutableState<String?>,
  val `$editCred`: MutableState<Credential?>,
) : Function0<Unit> {
  /**
   * `$menuId`, `$renameId`, `$delCredId` and `$dupCred` share a type. This argument list must
   * follow luminLiteLambda59's parameter order exactly.
   */
  override fun invoke() = luminLiteLambda59(`$store`, credential, `$ctx`, `$creds`, `$selectedId`, `$menuId`, `$renameId`, `$scope`, `$tooltipState`, `$action`, `$delCredId`, `$dupCred`, `$groups`, `$_credentials_`, `$addCredErr`, `$addCredential`, `$hosts`, `$connecting`, `$connectErr`, `$assign`, `$editCred`)
}
