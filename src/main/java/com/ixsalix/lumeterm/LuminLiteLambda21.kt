package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Takes a SyncSnapshot per call. initializePairKey is a plain String fixed when this object is
 * built. The MutableState fields are shared holders, so later writes on either side stay visible.
 */
class LuminLiteLambda21(
  val `$store`: LocalStore,
  val `$scope`: CoroutineScope,
  val `$session`: MutableState<SessionTab?>,
  val `$header`: MutableState<ScreenHeader?>,
  val `$treeJson`: MutableState<FileNode?>,
  val `$dir`: MutableState<FileDir?>,
  val `$serverPort`: MutableState<Int>,
  val `$tabs`: MutableState<List<SessionTab>>,
  val initializePairKey: String,
  val `$view`: MutableState<String>,
  val `$storePath`: MutableState<String>,
  val `$path`: MutableState<String>,
  val `$hosts`: MutableState<List<Host>>,
  val `$_credentials_`: MutableState<List<Credential>>,
  val `$ctx`: Context,
  val `$snippets`: MutableState<List<Snippet>>,
  val `$filePath`: MutableState<String>,
  val `$settings`: MutableState<LocalSettings?>,
  val `$creds`: MutableState<Credentials?>,
) : Function1<SyncSnapshot, Unit> {
  override fun invoke(p1: SyncSnapshot) {
    // Argument order must match luminLiteLambda21's parameters. `$view`, `$storePath` and `$path`
    // are all MutableState<String>, so swapping them would still compile.
    luminLiteLambda21(`$store`, `$scope`, `$session`, `$header`, `$treeJson`, `$dir`, `$serverPort`, `$tabs`, initializePairKey, `$view`, `$storePath`, `$path`, `$hosts`, `$_credentials_`, `$ctx`, `$snippets`, `$filePath`, `$settings`, `$creds`, p1,)
  }
}
